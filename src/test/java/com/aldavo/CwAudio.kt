/*
 * Turns text into keyed CW audio for tests. MorseKeying.compile gives the key-down and key-up
 * steps, and pcm renders them as a sine tone between a silent lead and a silent tail. wav renders
 * with pcm's default lead and tail, then wraps the samples in a 44-byte 16-bit mono PCM header.
 */
package com.aldavo

import com.aldavo.rig.MorseKeying
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** Test input: CW text keyed by the app's own MorseKeying, as PCM and as a 16-bit mono WAV file. */
object CwAudio {
    fun pcm(text: String, wpm: Int = 20, toneHz: Int = 700, rate: Int = 12_000, leadMs: Int = 500, tailMs: Int = 1_000): FloatArray {
        val plan = MorseKeying.compile(text, wpm)
        // Dot length in samples is 1.2 s divided by wpm, times the rate: at 20 WPM and 12 000 Hz
        // that is 720 samples.
        val dot = rate * 1.2 / wpm
        val out = ArrayList<Float>()
        repeat(rate * leadMs / 1000) { out += 0f }
        var phase = 0.0
        // 5 ms raised edges keep the keying free of clicks.
        val ramp = rate / 200
        for (step in plan.steps) {
            val n = (step.units * dot).toInt()
            for (i in 0 until n) {
                // The gain rises linearly over the first ramp samples and falls over the last, and
                // is 1.0 in between; with ramp 60, the first sample of every element is silent.
                val edge = minOf(1.0, minOf(i, n - 1 - i) / ramp.toDouble())
                out += if (step.down) (0.5 * edge * sin(phase)).toFloat() else 0f
                // The phase also advances on key-up samples, so the tone keeps one continuous
                // phase across elements.
                phase += 2 * PI * toneHz / rate
            }
        }
        repeat(rate * tailMs / 1000) { out += 0f }
        return out.toFloatArray()
    }

    fun wav(file: File, text: String, wpm: Int = 20, toneHz: Int = 700, rate: Int = 12_000): File {
        val samples = pcm(text, wpm, toneHz, rate)
        val data = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Scales the ±0.5 peak amplitude to about ±16 000 of the signed 16-bit range.
        samples.forEach { data.putShort((it * 32_000).toInt().toShort()) }
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + data.capacity()).put("WAVE".toByteArray())
        // The fmt chunk holds: size 16, format 1 (integer PCM), 1 channel, the sample rate, a byte
        // rate of rate*2, block align 2 and 16 bits per sample.
        header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        header.put("data".toByteArray()).putInt(data.capacity())
        file.writeBytes(ByteArrayOutputStream().apply { write(header.array()); write(data.array()) }.toByteArray())
        return file
    }
}
