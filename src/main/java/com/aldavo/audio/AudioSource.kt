package com.aldavo.audio

import com.aldavo.domain.AudioFormatInfo

/**
 * A cancellable source of interleaved signed 16-bit PCM. Offline WAV playback is paced
 * in real time rather than decoded ahead.
 */
interface AudioSource : AutoCloseable {
    /**
     * Read counts are samples, not frames; one frame holds channels samples.
     */
    val format: AudioFormatInfo

    /**
     * True when the operating system silences this capture client. Sources that cannot be
     * silenced keep the default.
     */
    val silenced: Boolean get() = false

    /** Returns the number of samples written to target. */
    suspend fun read(target: ShortArray): Int
}
