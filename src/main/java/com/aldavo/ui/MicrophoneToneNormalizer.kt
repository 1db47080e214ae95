/*
 * Re-levels microphone PCM around an expected CW tone. Each sample is downmixed, scaled by the
 * current gain and passed to observe, whose three Goertzel filters judge each 10 ms block and
 * update the gain for later samples. A change of tone calls tune, which resets all state; a null
 * tone passes audio through unscaled.
 */
package com.aldavo.ui

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

class MicrophoneToneNormalizer(private val rate: Int) {
    // Analysis block length: 10 ms of audio.
    private val window = rate / 100
    /**
     * Goertzel coefficients and the last two filter states for each bin; index 1 is the tone, and
     * 0 and 2 are its neighbours.
     */
    private val coeff = DoubleArray(3)
    private val previous = DoubleArray(3)
    private val older = DoubleArray(3)
    private var used = 0
    private var markPeak = 0.0
    /**
     * Exponential average of how often strong blocks are resolved; above 0.4 it starts gating weak
     * blocks.
     */
    private var selectivity = 0.0
    private var weakMarks = 0
    private var weakPeak = 0.0
    private var frequency: Int? = null
    private var scale = 1.0

    fun process(pcm: ShortArray, count: Int, channels: Int, tone: Int?): ShortArray {
        if (tone != frequency) {
            tune(tone)
        }
        val frames = count / channels
        val out = ShortArray(frames)
        for (i in 0 until frames) {
            // Stereo input is averaged down to mono.
            val sample = if (channels == 1) {
                pcm[i].toInt()
            } else {
                val index = i * 2
                (pcm[index] + pcm[index + 1]) / 2
            }
            if (tone == null) {
                out[i] = sample.toShort()
            } else {
                // Scale comes from the last finished block, so the gain lags the input by up to
                // one window.
                out[i] = (sample * scale).roundToInt().coerceIn(-29163, 29163).toShort()
                observe(sample / 32768.0)
            }
        }
        return out
    }

    private fun tune(tone: Int?) {
        frequency = tone
        used = 0
        previous.fill(0.0)
        older.fill(0.0)
        markPeak = 0.0
        selectivity = 0.0
        weakMarks = 0
        weakPeak = 0.0
        scale = 1.0
        if (tone != null) {
            // Goertzel coefficients for the tone and its neighbours 100 Hz below and above.
            for (i in coeff.indices) {
                coeff[i] = 2 * cos((tone + (i - 1) * 100) * 6.283185307179586 / rate)
            }
        }
    }

    private fun amplitude(i: Int): Double {
        val power = previous[i] * previous[i] + older[i] * older[i] - coeff[i] * previous[i] * older[i]
        // Power is clamped at zero against rounding; for a normalised sine of amplitude A this
        // returns about A.
        return 2 * sqrt(power.coerceAtLeast(0.0)) / window
    }

    private fun observe(sample: Double) {
        for (i in coeff.indices) {
            val next = sample + coeff[i] * previous[i] - older[i]
            older[i] = previous[i]
            previous[i] = next
        }
        used++
        if (used < window) {
            return
        }
        val center = amplitude(1)
        // The tone counts as resolved when it clearly stands above both neighbouring bins.
        val resolved = center > max(0.00018, 2 * max(amplitude(0), amplitude(2)))
        // After 30 resolved blocks below 12% of the peak, with none at half the peak or more
        // between them, the peak drops to the weak level so the gain can rise.
        if (resolved && center < markPeak * 0.12) {
            weakPeak = max(weakPeak, center)
            weakMarks++
            if (weakMarks >= 30) {
                markPeak = weakPeak
                weakMarks = 0
                weakPeak = 0.0
            }
        } else if (center >= markPeak * 0.5) {
            weakMarks = 0
            weakPeak = 0.0
        }
        if (center >= 0.00018) {
            if (center >= markPeak * 0.6) {
                selectivity += ((if (resolved) 1.0 else 0.0) - selectivity) * 0.2
            }
            markPeak = max(center, markPeak * 0.999)
        }
        if (markPeak > 0.0) {
            val envelope = (center / (markPeak * 0.65)).coerceAtMost(1.0)
            val blend = ((selectivity - 0.4) / 0.35).coerceIn(0.0, 1.0)
            // Example: markPeak 0.01 gives a gain of 5; with blend 1 and center at 0.325×markPeak,
            // envelope 0.5 cuts the gain to 1.25.
            scale = min(125.89, 0.05 / markPeak) * (1 - blend + blend * envelope * envelope)
        }
        // Blocks do not overlap: the filter state restarts for the next window.
        used = 0
        previous.fill(0.0)
        older.fill(0.0)
    }
}
