/*
 * Streams a WAV document from a content URI, parsed by WavPcm16, as an AudioSource paced to real
 * time from construction. The document's display name, cut to 160 characters, becomes the route
 * label, with WAV used when no name is found.
 */
package com.aldavo.audio

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.aldavo.domain.AudioFormatInfo
import com.aldavo.domain.AudioInput
import com.aldavo.dsp.WavPcm16
import java.io.BufferedInputStream
import java.io.IOException
import kotlinx.coroutines.delay

internal class WavSource(context: Context, uri: Uri) : AudioSource {
    private val stream = context.contentResolver.openInputStream(uri)?.let { if (it is BufferedInputStream) it else BufferedInputStream(it, 8192) } ?: throw IOException("Не удалось открыть WAV-файл.")
    /**
     * Closes the stream if header parsing fails, since no object will exist to close it later.
     */
    private val wav = try { WavPcm16(stream) } catch (error: Exception) { stream.close(); throw error }
    override val format = AudioFormatInfo(
        wav.sampleRate,
        wav.channels,
        runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull()?.take(160) ?: "WAV",
        AudioInput.Wav,
        "PCM16",
    )
    private val started = System.nanoTime()
    private var frames = 0L
    override suspend fun read(target: ShortArray): Int {
        // Wait until playback time catches up with the frames already delivered.
        val targetOffset = frames * 1_000L / format.rate
        val elapsed = (System.nanoTime() - started) / 1_000_000L
        if (targetOffset > elapsed) delay(targetOffset - elapsed)
        return wav.read(target).also { if (it > 0) frames += it / format.channels }
    }
    override fun close() = stream.close()
}
