package com.aldavo.jobs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.aldavo.CwAudio
import com.aldavo.Host
import com.aldavo.MainActivity
import com.aldavo.Microphone
import com.aldavo.stubs.Cp2105Connection
import com.aldavo.stubs.RadioStandIn
import com.aldavo.stubs.SimulatedRig
import com.aldavo.ui.Page
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class, Cp2105Connection::class])
class CalibrationTest {
    /** CW heard at 700 Hz for [seconds], then at 900 Hz (the VFO 200 Hz lower on CW-U). */
    private fun twoTones(seconds: Int): File {
        val text = "VVV ".repeat(seconds * 2)
        val low = CwAudio.wav(File.createTempFile("low-", ".wav"), text, toneHz = 700).readBytes()
        val high = CwAudio.wav(File.createTempFile("high-", ".wav"), text, toneHz = 900).readBytes()
        val all = ByteBuffer.wrap(low + high.copyOfRange(44, high.size)).order(ByteOrder.LITTLE_ENDIAN)
        all.putInt(4, all.capacity() - 8).putInt(40, all.capacity() - 44)
        return File.createTempFile("two-", ".wav").apply { writeBytes(all.array()) }
    }

    private fun Host<MainActivity>.type(label: String, value: String): Host<MainActivity> {
        fun SemanticsNode.field(): SemanticsNode? =
            takeIf { config.getOrNull(SemanticsActions.SetText) != null } ?: children.firstNotNullOfOrNull { it.field() }
        var node: SemanticsNode? = node(label)
        while (node != null && node.field() == null) node = node.parent
        node!!.field()!!.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        return idle()
    }

    /** Clicks [point] until the sample is taken (the peak must hold 120 ms on the same tuning). */
    private fun Host<MainActivity>.sample(point: String) = until(5_000) { click(point); find("$point · ") != null }

    @Test
    fun twoSamplesAgainstAKnownSignalAreSavedThenReset() {
        val rig = SimulatedRig().apply { mode = '2' }
        RadioStandIn.attach(RuntimeEnvironment.getApplication(), rig)
        val host = Host(MainActivity::class.java, mic = twoTones(12))
        Microphone.plugUsb()
        host.launch()
        // The radio's sound card as the input, the radio connected, reception started
        host.click(Page.Settings.title).click("Источник аудио").click("Микрофон ▾").click("USB Audio")
            .click("Выбрать вход ▾").click("USB Audio CODEC").back()
        host.click("Yaesu FTDX10 · USB").click("Подключить моноблок").click("Подтвердить и читать CAT").back()
        host.click(Page.Rx.title).click("RX STOPPED").waitFor("48kHz")
        host.click(Page.Settings.title).click("Спектр и водопад").click("Сверить RF").type("Частота сигнала", "14074200")
        // The radio is not on CW: no reading to sample
        host.click("Точка 1").waitFor("Нужен свежий CAT")
        rig.mode = '3'
        host.sample("Точка 1")
        rig.frequencyA = 14_073_800L
        host.until(12_000) { host.click("Точка 2"); host.find("Точка 2 · 9") != null }
        host.click("Сохранить").waitFor("смещение 0 Гц")
        host.click("Сбросить сверку").waitFor("RF-шкала не сверена")
        host.close()
    }
}
