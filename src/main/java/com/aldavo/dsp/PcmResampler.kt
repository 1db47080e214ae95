/*
 * Converts interleaved 16-bit PCM, stereo averaged to mono, into float samples at outputRate using
 * a 128-phase windowed-sinc filter. Each pushed frame goes into a ring, and push emits every
 * output whose taps are all available, so output lags input by half frames. Ring and position
 * state carry across calls, and finish drains the held tail with zeros.
 */
package com.aldavo.dsp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

class PcmResampler(
    private val inputRate: Int,
    private val channels: Int,
    private val outputRate: Int = DSP_RATE,
) {
    init {
        require(inputRate in 8_000..192_000 && channels in 1..2 && outputRate in 8_000..12_000)
    }

    /**
     * Half the tap count, at least 32 and growing with the input rate: 48 kHz gives 32, 192 kHz
     * gives 128.
     */
    private val half = max(32, (inputRate + 1_499) / 1_500)
    private val ring = FloatArray(half * 4)
    private var frames = 0L
    private var next = 0L

    // 128 fractional-delay phases of a Hann-windowed low-pass sinc, each normalised to unit gain.
    private val phases = Array(128) { phase ->
        val cutoff = minOf(outputRate * 0.4 / inputRate, 0.45)
        val fraction = phase.toDouble() / 128
        DoubleArray(half * 2) { index ->
            val x = index - half + 1 - fraction
            val window = 0.5 + 0.5 * cos(PI * x / half)
            val sinc = if (x == 0.0) 2 * cutoff else sin(2 * PI * cutoff * x) / (PI * x)
            window * sinc
        }.let { taps ->
            val sum = taps.sum()
            FloatArray(taps.size) { (taps[it] / sum).toFloat() }
        }
    }

    fun process(pcm: ShortArray, count: Int, emit: (Float) -> Unit) {
        require(count >= 0 && count <= pcm.size && count % channels == 0)
        for (index in 0 until count step channels) {
            val mono = if (channels == 1) pcm[index].toInt()
            else (pcm[index] + pcm[index + 1]) / 2
            push(mono / 32_768f, emit)
        }
    }

    fun processMono(pcm: FloatArray, flush: Boolean): FloatArray {
        // Bounds the outputs from these samples plus the half drained by finish, scaled by
        // outputRate/inputRate, with two spare.
        val capacity = ((pcm.size + half + 1L) * outputRate / inputRate + 2).toInt()
        val output = FloatArray(capacity)
        var size = 0
        val emit = { sample: Float -> output[size++] = sample }
        for (sample in pcm) push(sample, emit)
        if (flush) finish { sample: Float -> output[size++] = sample }
        return output.copyOf(size)
    }

    // Feeds silence so the samples still held in the filter delay are emitted.
    fun finish(emit: (Float) -> Unit) {
        repeat(half) { push(0f, emit) }
    }

    private fun push(sample: Float, emit: (Float) -> Unit) {
        ring[(frames % ring.size).toInt()] = sample
        frames++
        // Output positions are tracked in units of 1/outputRate input frames.
        while (next / outputRate + half < frames) {
            // The integer part is the input frame, and the remainder scaled to 0..127 picks the
            // phase; from 48 kHz to 12 kHz, next grows by 48000, so center moves 4 frames and
            // phase stays 0.
            val center = next / outputRate
            val taps = phases[((next % outputRate) * phases.size / outputRate).toInt()]
            var value = 0f
            taps.indices.forEach { tap ->
                val sourceFrame = center + tap - half + 1
                // Frames before the first push count as zero, and the check keeps the ring index
                // non-negative.
                if (sourceFrame >= 0) value += taps[tap] * ring[(sourceFrame % ring.size).toInt()]
            }
            emit(value)
            next += inputRate.toLong()
        }
    }
}
