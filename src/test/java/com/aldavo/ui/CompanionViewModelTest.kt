/*
 * Tests CompanionViewModel without a UI, pumping the main looper until a state shows up. Each test
 * waits for ui.ready before calling useWav with a file URI. The tests then follow sessionId and
 * the audio state, and they read the stored session back through model.dao. The three cases are a
 * full decode stored in history, a stop with its reason, and an unreadable file followed by a good
 * one.
 */
package com.aldavo.ui

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.aldavo.CwAudio
import com.aldavo.domain.AudioState
import com.aldavo.domain.DecoderState
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CompanionViewModelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    // As the Activity's viewModels() makes it: the default AndroidViewModel factory.
    private val model = ViewModelProvider(ViewModelStore(), ViewModelProvider.AndroidViewModelFactory.getInstance(app))[CompanionViewModel::class.java]

    /**
     * Polls every 20 ms for up to 40 s of wall time, idling the main looper each round so work
     * posted to it moves on; a timeout fails with the current audio state.
     */
    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 40_000
        while (!check()) {
            assertTrue("timed out at ${model.ui.value.audio}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun wav(text: String): Uri = Uri.fromFile(CwAudio.wav(File.createTempFile("cw-text", ".wav"), text))

    @Test
    fun wavIsDecodedIntoTheTranscriptAndStoredInHistory() {
        // useWav is called only after ready holds.
        until { model.ui.value.ready }
        model.useWav(wav("CQ DE TEST"))
        // A sessionId marks the start of the capture and its stored session.
        until { model.ui.value.sessionId != null }
        var locked = false
        var wpm: Int? = null
        // Lock is caught while polling, because it is passed through before the file ends and the
        // audio state reaches Stopped; the speed is read at that moment.
        until {
            if (model.ui.value.decoder == DecoderState.Locked) { locked = true; wpm = model.frame.value?.wpm }
            model.ui.value.audio is AudioState.Stopped
        }
        assertTrue(model.ui.value.text, "CQ DE TEST" in model.ui.value.text)
        assertTrue("locked $locked at $wpm wpm", locked && wpm in 17..23)
        // The first emission of the history query for "TEST" must include this session, with the
        // decoded text in its preview.
        val stored = runBlocking { model.dao.history("TEST").first() }
        assertTrue(stored.any { it.session.id == model.ui.value.sessionId && "CQ DE TEST" in it.session.preview })
    }

    @Test
    fun stopEndsTheSessionWithItsReason() {
        until { model.ui.value.ready }
        model.useWav(wav("CQ CQ CQ DE TEST TEST K"))
        until { model.ui.value.sessionId != null }
        model.stop()
        until { model.ui.value.audio is AudioState.Stopped }
        // Stopped carries the reason; the same text is stored as the session's endReason.
        assertEquals(AudioState.Stopped("Приём остановлен"), model.ui.value.audio)
        val id = checkNotNull(model.ui.value.sessionId)
        assertEquals("Приём остановлен", runBlocking { model.dao.details(id).first() }?.session?.endReason)
    }

    @Test
    fun aSourceThatCannotBeOpenedGivesTheErrorState() {
        until { model.ui.value.ready }
        // Bytes that are not RIFF PCM16 put both the audio and decoder states into Error.
        model.useWav(Uri.fromFile(File.createTempFile("text", ".wav").apply { writeText("not a wave file") }))
        until { model.ui.value.audio is AudioState.Error }
        assertEquals("Ожидается WAV RIFF PCM16", model.ui.value.audio.message())
        assertEquals(DecoderState.Error, model.ui.value.decoder)
        // The app keeps running: the next file starts a capture.
        model.useWav(wav("TEST"))
        until { model.ui.value.audio is AudioState.Capturing }
    }
}
