package com.aldavo.jobs

import com.aldavo.CwAudio
import com.aldavo.Host
import com.aldavo.MainActivity
import com.aldavo.Microphone
import com.aldavo.domain.AudioInput
import com.aldavo.stubs.Cp2105Connection
import com.aldavo.stubs.RadioStandIn
import com.aldavo.stubs.SimulatedRig
import com.aldavo.ui.Page
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class, Cp2105Connection::class])
class CalibrationTest {
    /** CW keyed for 40 s at [toneHz]. */
    private fun cw(toneHz: Int) = CwAudio.wav(File.createTempFile("vvv-", ".wav"), "VVV ".repeat(17), toneHz = toneHz)

    @Test
    fun twoSamplesAgainstAKnownSignalAreSavedThenReset() {
        val rig = SimulatedRig()
        RadioStandIn.attach(RuntimeEnvironment.getApplication(), rig)
        val host = Host(MainActivity::class.java, mic = cw(700))
        Microphone.plugUsb()
        host.launch().waitFor(Page.Rx.title)
        // The radio's sound card as the input, reception started
        host.input(AudioInput.Usb).pick("Выбрать вход", "USB Audio CODEC")
        host.click(Page.Rx.title).click("RX STOPPED").waitFor("48kHz")
        host.click(Page.Settings.title).click("Yaesu FTDX10 · USB").click("Подключить моноблок").click("Подтвердить и читать CAT")
            .waitFor("● CAT RX").back()
        host.click("Спектр и водопад").click("Сверить RF").click("Точка 1").waitFor("Введите частоту известного сигнала")
        // The known signal at 14 074 200 Hz is heard at 700 Hz with the VFO at 14 074 000 Hz (CAT: pitch 500 Hz, Direct).
        host.type(0, "14074200").until(5_000) { host.click("Точка 1"); host.find("Точка 1 · 7") != null }
        // The VFO 200 Hz lower: the signal is heard 200 Hz higher (install lists the microphone alone: USB again).
        rig.frequencyA = 14_073_800L
        Microphone.install(cw(900))
        Microphone.plugUsb()
        host.until(12_000) { host.click("Точка 2"); host.find("Точка 2 · 9") != null }
        host.click("Сохранить").waitFor("смещение 0 Гц")
        // The spectrum's scale in RF (the tone at the known signal), then in AF again.
        host.click(Page.Rx.title).waitFor("≈ 14.074.200 MHz").node("14.074.500")
        host.click("RF ▾").waitFor("1200 Hz", 1_000).node("AF ▾")
        host.click(Page.Settings.title).click("Спектр и водопад")
        host.click("Сбросить сверку").waitFor("RF-шкала не сверена")
        host.close()
    }
}
