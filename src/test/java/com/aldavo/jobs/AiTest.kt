package com.aldavo.jobs

import androidx.compose.ui.semantics.SemanticsActions
import com.aldavo.CwAudio
import com.aldavo.Host
import com.aldavo.MainActivity
import com.aldavo.Microphone
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class])
class AiTest {
    /** Texts the AI stand-ins print: one E per key-down element. */
    private fun Host<*>.aiTexts() = texts().count { it.matches(Regex("E[E ]+")) }

    private fun Host<*>.threshold(value: Float) {
        // Calls the slider's SetProgress action directly; single fails unless exactly one node on
        // screen offers it.
        nodes().single { SemanticsActions.SetProgress in it.config }.config[SemanticsActions.SetProgress].action!!(value)
        idle()
    }

    @Test
    fun comparesBothModelsWithTheDspOnDiagnosticsAndRx() {
        val mic = CwAudio.wav(File.createTempFile("cq-text", ".wav"), "CQ CQ DE R8 K")
        val host = Host(MainActivity::class.java, mic = mic).launch().waitFor("Настройки")
        host.click("Настройки").click("модель AI").waitFor("DeepCW Narrow · встроена")
        host.pick("DeepCW Narrow", "CWNet").node("CWNet · встроена")
        host.threshold(40f)
        host.node("40%")
        // The level is kept within 0..100 %.
        host.threshold(150f)
        host.node("100%")
        host.click("Сбросить уровень обнаружения").node("55%")

        host.click("Эфир").click("DSP+AI").click("Начать приём")
        // Diagnostics compares both models with the DSP, a card each.
        host.click("Настройки").click("модель AI").click("Открыть").node("DSP / DeepCW / CWNet")
        // Diagnostics must show two AI texts, one per model, plus a DSP card; the Rx page then
        // shows one AI text beside the DSP decode.
        host.until(20_000) { host.aiTexts() == 2 && host.find("DSP · ") != null }
        host.click("Эфир").node("Параллельная DSP∥AI расшифровка")
        host.until(20_000) { host.aiTexts() == 1 && host.find("CQ DE R8 K") != null }
        host.close()
    }
}
