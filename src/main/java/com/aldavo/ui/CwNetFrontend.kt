/*
 * Turns mono PCM at 8 kHz or 48 kHz into 99-value feature frames, one for every 80 samples at 8
 * kHz. At 48 kHz, push runs a ring-buffer FIR and keeps every sixth output. accept mixes each 8
 * kHz sample down with 11 complex oscillators and runs each product through every sos row. At each
 * 80-sample boundary it turns the 33 filter outputs into magnitude and phase-change features.
 * Filter, oscillator and noise-floor state all carry across calls.
 */
package com.aldavo.ui

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln1p
import kotlin.math.sin

internal class CwNetFrontend(
    private val rate: Int,
    af: Int,
    private val fir: DoubleArray,
    private val sos: Array<DoubleArray>,
    offsets: DoubleArray
) {
    init {
        require(rate == 8000 || rate == 48_000)
        require(af in 251..2999)
    }

    private val delay = DoubleArray(fir.size)
    /**
     * The frequencies are negative so that each tone at af plus its offset is shifted down to
     * zero. The value 8000 holds at either rate because accept only ever sees 8 kHz samples.
     */
    private val omega = DoubleArray(11) { index -> -2.0 * PI * (af + offsets[index]) / 8000.0 }
    private val stepR = DoubleArray(11) { index -> cos(omega[index]) }
    private val stepI = DoubleArray(11) { index -> sin(omega[index]) }
    private val oscR = DoubleArray(11)
    private val oscI = DoubleArray(11)
    /**
     * Filter state is indexed branch * 11 + tone, so 33 slots fit at most three sos rows.
     */
    private val s1r = DoubleArray(33)
    private val s1i = DoubleArray(33)
    private val s2r = DoubleArray(33)
    private val s2i = DoubleArray(33)
    private val re = DoubleArray(33)
    private val im = DoubleArray(33)
    private val prevR = DoubleArray(33)
    private val prevI = DoubleArray(33)
    private var head = 0
    private var index = 0L
    private var samples = 0L
    private var floor = 0.03

    fun push(pcm: FloatArray, flush: Boolean = false): List<FloatArray> {
        val frames = mutableListOf<FloatArray>()
        for (sample in pcm) {
            require(!sample.isNaN() && !sample.isInfinite())
            if (rate == 8000) accept(sample, frames) else {
                delay[head] = sample.toDouble()
                // Decimate 48 kHz to 8 kHz through the FIR filter
                if (samples % 6 == 0L) {
                    var value = 0.0
                    var slot = head
                    for (coefficient in fir) {
                        value += delay[slot] * coefficient
                        if (slot-- == 0) slot = delay.lastIndex
                    }
                    accept(value.toFloat(), frames)
                }
                if (++head == fir.size) head = 0
            }
            samples++
        }
        // Zero padding completes a partial frame. For example, with index at 130, 30 zeros run
        // accept until index reaches 160.
        if (flush) while (index % 80 != 0L) accept(0f, frames)
        return frames
    }

    private fun accept(sample: Float, frames: MutableList<FloatArray>) {
        val first = index % 80 == 0L
        for (tone in 0 until 11) {
            // Resynchronise the oscillator at each frame start to limit drift
            if (first) {
                oscR[tone] = cos(omega[tone] * index)
                oscI[tone] = sin(omega[tone] * index)
            }
            val inR = sample * oscR[tone]
            val inI = sample * oscI[tone]
            val rotR = oscR[tone] * stepR[tone] - oscI[tone] * stepI[tone]
            oscI[tone] = oscI[tone] * stepR[tone] + oscR[tone] * stepI[tone]
            oscR[tone] = rotR
            for (branch in sos.indices) {
                val state = branch * 11 + tone
                val coefficient = sos[branch]
                // Each row acts as a transposed direct-form-II biquad: entries 0 to 2 feed the
                // input forward, and entries 4 and 5 feed the output back.
                re[state] = coefficient[0] * inR + s1r[state]
                im[state] = coefficient[0] * inI + s1i[state]
                s1r[state] = coefficient[1] * inR - coefficient[4] * re[state] + s2r[state]
                s1i[state] = coefficient[1] * inI - coefficient[4] * im[state] + s2i[state]
                s2r[state] = coefficient[2] * inR - coefficient[5] * re[state]
                s2i[state] = coefficient[2] * inI - coefficient[5] * im[state]
            }
        }
        index++
        if (index % 80 != 0L) return
        val magnitude = DoubleArray(33) { hypot(re[it], im[it]) }
        // Slots 22, 23, 31 and 32 are tones 0, 1, 9 and 10 of the third sos row. The middle two of
        // their sorted magnitudes average to the median, which is kept at least 0.003 and blended
        // into floor with weight 0.02.
        val reference = doubleArrayOf(magnitude[22], magnitude[23], magnitude[31], magnitude[32]).sortedArray()
        floor = 0.98 * floor + 0.02 * ((reference[1] + reference[2]) / 2.0).coerceAtLeast(0.003)
        val frame = FloatArray(33 * 3)
        for (tone in magnitude.indices) {
            // Multiplying by the conjugate of the previous output gives the phase change over one
            // frame. The gate rescales it to length mag / (mag + floor), which is near 1 for
            // strong tones and near 0 in noise.
            val rotR = re[tone] * prevR[tone] + im[tone] * prevI[tone]
            val rotI = im[tone] * prevR[tone] - re[tone] * prevI[tone]
            val gate = (magnitude[tone] / (magnitude[tone] + floor)) / (hypot(rotR, rotI) + 1e-6)
            frame[tone * 3] = ln1p(magnitude[tone] / floor).toFloat()
            frame[tone * 3 + 1] = (gate * rotR).toFloat()
            frame[tone * 3 + 2] = (gate * rotI).toFloat()
        }
        re.copyInto(prevR)
        im.copyInto(prevI)
        frames += frame
    }
}
