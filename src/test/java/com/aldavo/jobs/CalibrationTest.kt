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
import com.aldavo.domain.AudioInput
import com.aldavo.ui.CompanionViewModel
import com.aldavo.ui.Page
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class, Cp2105Connection::class])
class CalibrationTest {
    /** One frame a step: an open menu polls its place every frame. */
    @Before
    fun frames() = ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16))

    /** CW keyed for half a minute at [toneHz]. */
    private fun cw(toneHz: Int) = CwAudio.wav(File.createTempFile("vvv-", ".wav"), "VVV ".repeat(15), toneHz = toneHz)

    private fun Host<MainActivity>.type(label: String, value: String): Host<MainActivity> {
        // The field after the label, in reading order, under the label's nearest holder of a field.
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        val label = node(label)
        var holder: SemanticsNode = label
        while (holder.all().none { it.config.getOrNull(SemanticsActions.SetText) != null }) holder = holder.parent!!
        val all = holder.all()
        val field = all.drop(all.indexOfFirst { it.id == label.id } + 1).first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        return idle()
    }

    @Test
    fun twoSamplesAgainstAKnownSignalAreSavedThenReset() {
        val rig = SimulatedRig()
        RadioStandIn.attach(RuntimeEnvironment.getApplication(), rig)
        val host = Host(MainActivity::class.java, mic = cw(700))
        Microphone.plugUsb()
        host.launch().waitFor(Page.Rx.title)
        // The radio's sound card as the input (set on the view model: the host cannot pick in a
        // menu), reception started
        ViewModelProvider(host.activity)[CompanionViewModel::class.java].apply { input(AudioInput.Usb); usb(1) }
        host.click(Page.Rx.title).click("RX STOPPED").waitFor("48kHz")
        // No radio reading to sample yet
        host.click(Page.Settings.title).click("Спектр и водопад").click("Сверить RF").type("Частота сигнала", "14074200")
        host.click("Точка 1").waitFor("Нужен свежий CAT")
        host.click(Page.Settings.title).click("Yaesu FTDX10 · USB").click("Подключить моноблок").click("Подтвердить и читать CAT")
            .waitFor("14.074.000").back()
        host.click("Спектр и водопад").click("Сверить RF").type("Частота сигнала", "14074200")
        host.until(5_000) { host.click("Точка 1"); host.find("Точка 1 · ") != null }
        // The VFO 200 Hz lower: the signal is heard 200 Hz higher
        rig.frequencyA = 14_073_800L
        Microphone.install(cw(900))
        Microphone.plugUsb()
        host.until(12_000) { host.click("Точка 2"); host.find("Точка 2 · 9") != null }
        host.click("Сохранить").waitFor("смещение")
        host.click("Сбросить сверку").waitFor("RF-шкала не сверена")
        host.close()
    }
}
