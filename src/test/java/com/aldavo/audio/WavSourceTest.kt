/*
 * Tests WavSource on WAV files written by CwAudio. One test reads the letter E to the end of the
 * stream and compares the sample count with the file's data size. The other changes the format
 * field and expects the constructor to throw IllegalArgumentException.
 */
package com.aldavo.audio

import android.net.Uri
import com.aldavo.CwAudio
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WavSourceTest {
    @get:Rule val folder = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun readsWavToItsEnd() = runBlocking {
        val file = CwAudio.wav(folder.newFile("e.wav"), "E")
        WavSource(context, Uri.fromFile(file)).use { source ->
            assertEquals(12_000, source.format.rate)
            val buffer = ShortArray(4_096)
            var total = 0
            // Counts are summed until read returns a negative value.
            while (true) { val n = source.read(buffer); if (n < 0) break; total += n }
            // Expected count: the file length minus the 44-byte header, at two bytes per 16-bit
            // sample.
            assertEquals((file.length() - 44).toInt() / 2, total)
        }
    }

    @Test
    fun refusesFloatWav() {
        // Byte 20 is the low byte of the fmt chunk's audio format field, right after RIFF, size,
        // WAVE, "fmt " and the chunk size; 3 marks IEEE float instead of integer PCM.
        val file = CwAudio.wav(folder.newFile("f.wav"), "E").apply { writeBytes(readBytes().also { it[20] = 3 }) }
        assertThrows(IllegalArgumentException::class.java) { WavSource(context, Uri.fromFile(file)) }
    }
}
