/*
 * Runs receive scenarios end to end in MainActivity. The WAV test first feeds a text file and
 * expects a refusal. It then swaps Host.wav for synthesised CW and checks the decode, the speed
 * and tone readouts, real waterfall pixels, tone and filter changes, and the stored history entry.
 * The microphone test starts with RECORD_AUDIO denied, which Host's permission answer turns into
 * the app's prompt, and then allows it.
 */
package com.aldavo.jobs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import com.aldavo.CwAudio
import com.aldavo.Host
import com.aldavo.MainActivity
import com.aldavo.Microphone
import com.aldavo.domain.AudioInput
import com.aldavo.stubs.Cp2105Connection
import com.aldavo.ui.Page
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class, Cp2105Connection::class])
class ReceiveTest {
    // The brand intro runs on the clock of a busy machine.
    private fun start(host: Host<MainActivity>) = host.launch().waitFor(Page.History.title)

    /**
     * CwAudio writes text as a CW WAV into a new temp file and returns that file, ready for
     * Host.wav or Host's microphone.
     */
    private fun cw(text: String) = CwAudio.wav(File.createTempFile("cw-", ".wav"), text)

    // The WAV and waterfall jobs share one Activity: the waterfall is drawn while the file plays.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun wavFileIsDecodedOnTheWaterfallAndStored() {
        // A text file is refused, and the app goes on.
        val host = start(Host(MainActivity::class.java, wav = File.createTempFile("notes-", ".wav").apply { writeText("not a wave file") }))
        // Switches the input to WAV through the audio settings page, then returns to the receive
        // page.
        host.input(AudioInput.Wav).click(Page.Rx.title)
        host.click("Открыть WAV").waitFor("Ожидается WAV RIFF PCM16")
        host.wav = cw("CQ CQ DE TEST TEST K")
        // Choosing the WAV file from the audio page asks the picker again, so the new Host.wav is
        // read.
        host.click(Page.Settings.title).click(Page.Audio.title).click("Выбрать WAV-файл").click(Page.Rx.title)
        host.waitFor("TEST", 20_000)
        val texts = host.texts()
        // One text must be a number from 17 to 23 and one a tone in 680–719 Hz; the regex's
        // three-digit match, with a 6 followed by 8 or 9 or a 7 followed by 0 or 1, gives that
        // range.
        assertTrue(texts.toString(), texts.any { it.toIntOrNull() in 17..23 } && texts.any { it.matches(Regex("Тон · (6[89]|7[01])\\d Hz")) })
        assertTrue(host.text(host.node("Уровень входа -")).endsWith("dBFS"))
        val chart = host.node("Спектр и водопад")
        val window = host.activity.window.decorView
        // A real raster exists only under NATIVE graphics mode; the decor view is drawn into it,
        // as Host.screenshot does.
        val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
        val y = (chart.boundsInWindow.bottom - 4).toInt()
        // This gathers the distinct colours along one row just above the chart's bottom edge; more
        // than 8 shows drawn waterfall content rather than a flat fill.
        val colours = (chart.boundsInWindow.left.toInt() until chart.boundsInWindow.right.toInt()).map { shot.getPixel(it, y) }.toSet()
        assertTrue("waterfall colours: ${colours.size}", colours.size > 8)
        // Sets the tone through the chart's SetProgress action with a value in Hz, then idles so
        // the screen recomposes.
        fun tone(hz: Float) = chart.config[SemanticsActions.SetProgress].action!!(hz).also { host.idle() }
        tone(900f)
        host.node("Тон · 900 Hz"); host.click("MANUAL").node("AUTO")
        host.click("AUTO WPM").until { host.texts().any { it.matches(Regex("\\d+ WPM")) } }
        // A narrower filter in the quick DSP row: the chart's band label follows.
        host.pick("200 Hz", "100 Hz").node("BW 100 Hz")
        // A tone off the shown range is kept and marked.
        tone(2500f)
        host.node("2500 Hz · вне шкалы")
        // The file ends on its own; one stored session is expected in the history.
        host.waitFor("RX STOPPED", 20_000).click(Page.History.title).waitFor("Записей: 1")
        host.close()
    }

    @Test
    fun microphoneIsRefusedThenAllowed() {
        val host = start(Host(MainActivity::class.java, mic = cw("CQ DE TEST K"), grantAudio = false))
        host.click("Начать приём").waitFor("Разрешите доступ к микрофону").node("Разрешения")
        // Host reads this field on every prompt, so the second tap is granted.
        host.grantAudio = true
        host.click("Начать приём").waitFor("● RX LIVE").waitFor("TEST", 20_000)
        host.close()
    }
}
