package com.aldavo.jobs

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Launches the app with [rig] on USB, chooses the WAV input and receives "CQ DE R8ABC" from a WAV file. */
internal fun receive(rig: SimulatedRig = SimulatedRig(), before: Host<MainActivity>.() -> Unit = {}): Host<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    RadioStandIn.attach(app, rig)
    val host = Host(MainActivity::class.java, wav = CwAudio.wav(File(app.cacheDir, "cq.wav"), "CQ DE R8ABC")).launch()
    host.waitFor(Page.Settings.title, 20_000).before()
    host.input(AudioInput.Wav)
    return host.click(Page.Rx.title).click("Открыть WAV").until(20_000) { host.find("CQ DE R8ABC") != null }
}

/** Chooses [input] in the audio source page's menu (the app starts on the microphone); stays on that page. */
internal fun Host<MainActivity>.input(input: AudioInput) = apply {
    waitFor(Page.Settings.title, 20_000).click(Page.Settings.title).click(Page.Audio.title)
    pick(AudioInput.Microphone.title, input.title)
}

/** Picks [option] in the menu of the Choice that shows [value]; the menu fades out meanwhile. */
internal fun Host<*>.pick(value: String, option: String) = apply {
    click("$value ▾").clickLast(option).idle(300)
}

/** Types [value] into the [index]th text field on screen (dialogs included). */
internal fun Host<*>.type(index: Int, value: String) = apply {
    nodes().filter { SemanticsActions.SetText in it.config }[index].config[SemanticsActions.SetText].action!!(AnnotatedString(value))
    idle()
}

/** Saves [call] as the operator's callsign in the settings. */
internal fun Host<*>.operator(call: String) = click(Page.Settings.title).click("Данные оператора").type(0, call).click("Сохранить")

internal fun Host<*>.enabled(text: String) = SemanticsProperties.Disabled !in node(text).config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class, Cp2105Connection::class])
class TranscriptTest {
    @Test
    fun transcriptToolsAndStation() {
        val host = receive()
        // The detected callsign waits in the dock.
        host.node("Предполагаемый позывной")
        host.click("Копия")
        val clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!.primaryClip
        assertTrue(clip?.getItemAt(0)?.text.toString(), "CQ DE R8ABC" in clip?.getItemAt(0)?.text.toString())
        host.click("Ⅱ Пауза").click("▶ Продолжить").node("Ⅱ Пауза")
        // The dock opens the station editor.
        host.click("Предполагаемый позывной").node("Позывной корреспондента")
        // A callsign the app does not accept cannot be confirmed; a detected one can be picked.
        host.type(0, "R8")
        assertEquals(false, host.enabled("Подтвердить"))
        host.clickLast("R8ABC").click("Подтвердить").node("Подтверждённый позывной")
        // The callsign in the transcript is a link: it opens the editor with that callsign.
        host.nodes().single { "CQ DE" in host.text(it.parent ?: it) && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        assertEquals("R8ABC", host.idle().nodes().single { SemanticsActions.SetText in it.config }.config[SemanticsProperties.EditableText].text)
        host.click("Подтвердить")
        // Clearing empties the transcript; the confirmed station stays for the reply.
        host.click("Очистить")
        assertEquals(null, host.find("CQ DE"))
        assertTrue(host.enabled("Ответить →"))
        // The Russian alphabet: the file decodes again in Cyrillic.
        host.pick("EN", "RU · Русский")
        host.waitFor("Открыть WAV", 20_000).click("Открыть WAV").waitFor("Р8АБЦ", 20_000)
        host.close()
    }
}
