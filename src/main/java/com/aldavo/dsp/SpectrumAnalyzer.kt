/*
 * Keeps the last 1,024 samples in a ring and, on each analyze call, runs a Hann-windowed radix-2
 * FFT, converts bins to dB, smooths them and picks peaks. The median over the requested band is
 * the noise floor, and every third call the medians of four sub-bands set a sticky uniformNoise
 * flag. Scratch arrays and smoothing state are reused between calls, so one instance serves one
 * stream.
 */
package com.aldavo.dsp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class SpectrumAnalyzer {
    private val ring = FloatArray(SIZE)
    private var cursor = 0
    private val real = DoubleArray(SIZE)
    private val imaginary = DoubleArray(SIZE)
    private val window = DoubleArray(SIZE) { 0.5 - 0.5 * cos(2 * PI * it / (SIZE - 1)) }
    /**
     * Reverses across log2(SIZE) = 10 bits, so shifting right by 22 keeps only the reversed low
     * bits.
     */
    private val reversed = IntArray(SIZE) { Integer.reverse(it) ushr (32 - Integer.numberOfTrailingZeros(SIZE)) }
    private val cosines = DoubleArray(SIZE / 2) { cos(-2 * PI * it / SIZE) }
    private val sines = DoubleArray(SIZE / 2) { sin(-2 * PI * it / SIZE) }
    private val smooth = FloatArray(SIZE / 2) { -110f }
    private val raw = FloatArray(SIZE / 2)
    private val floorBins = FloatArray(SIZE / 2)
    private var frames = 0
    var uniformNoise = false
        private set

    fun push(sample: Float) { ring[cursor] = sample; cursor = (cursor + 1) and (SIZE - 1) }

    fun analyze(minHz: Int, maxHz: Int): SpectrumFrame {
        // Windowed samples in bit-reversed order for the in-place radix-2 FFT.
        for (i in 0 until SIZE) {
            real[reversed[i]] = ring[(cursor + i) and (SIZE - 1)] * window[i]
            imaginary[i] = 0.0
        }
        var span = 2
        while (span <= SIZE) {
            for (base in 0 until SIZE step span) for (j in 0 until span / 2) {
                val a = base + j
                val b = a + span / 2
                val step = SIZE / span
                val cr = cosines[j * step]
                val ci = sines[j * step]
                val tr = real[b] * cr - imaginary[b] * ci
                val ti = real[b] * ci + imaginary[b] * cr
                real[b] = real[a] - tr; imaginary[b] = imaginary[a] - ti
                real[a] += tr; imaginary[a] += ti
            }
            span *= 2
        }
        for (i in raw.indices) {
            // Scaled by 4/SIZE: a factor of 2 for the one-sided spectrum and 2 for the Hann
            // window's 0.5 gain.
            val magnitude = sqrt(real[i] * real[i] + imaginary[i] * imaginary[i]) * 4.0 / SIZE
            // This is 20·log10, and the clamp puts the floor near -110.5 dB.
            raw[i] = (20.0 / ln(10.0) * ln(magnitude.coerceAtLeast(3e-6))).toFloat()
            // Fast rise, slower decay.
            val rate = if (raw[i] > smooth[i]) 0.8f else 0.35f
            smooth[i] += rate * (raw[i] - smooth[i])
        }
        // Clamped so that bin - 1 and bin + 1 stay inside raw; with BIN_HZ = 12000 / SIZE,
        // 300..3000 Hz gives bins 25..257.
        val first = (minHz / BIN_HZ).toInt().coerceIn(1, raw.lastIndex - 2)
        val last = (maxHz / BIN_HZ + 1).toInt().coerceIn(first + 1, raw.lastIndex - 1)
        fun median(from: Int, to: Int): Float {
            val width = to - from
            // Sorts only a copied prefix and takes the middle, the upper one for even widths.
            raw.copyInto(floorBins, 0, from, to); floorBins.sort(0, width); return floorBins[width / 2]
        }
        val floor = median(first, last + 1)
        // Every third frame, compare the noise floor of four sub-bands; the threshold has hysteresis.
        if (frames++ % 3 == 0) {
            val width = last + 1 - first
            var lowest = Float.POSITIVE_INFINITY; var highest = Float.NEGATIVE_INFINITY
            repeat(4) {
                val segment = median(first + it * width / 4, first + (it + 1) * width / 4)
                lowest = min(lowest, segment); highest = max(highest, segment)
            }
            // The flag turns on at a spread of 5 dB or less and turns off only above 7 dB.
            uniformNoise = highest - lowest <= if (uniformNoise) 7f else 5f
        }
        val peaks = (first..last).mapNotNull { bin ->
            val value = raw[bin]
            // A bin is a peak if it is a local maximum at least 12 dB above the floor and not
            // below -68 dB; on a tie with the right neighbour, the left bin wins.
            if (value <= raw[bin - 1] || value < raw[bin + 1] || value < max(floor + 12f, -68f)) return@mapNotNull null
            val shoulder = max(raw[(bin - 3).coerceAtLeast(0)], raw[(bin + 3).coerceAtMost(raw.lastIndex)])
            if (value - shoulder < 5f) return@mapNotNull null
            // Parabolic interpolation of the peak position between bins.
            val denominator = raw[bin - 1] - 2 * value + raw[bin + 1]
            val offset = 0.5f * (raw[bin - 1] - raw[bin + 1]) / denominator
            val frequency = ((bin + offset.coerceIn(-0.5f, 0.5f)) * BIN_HZ + 0.5f).toInt()
            if (frequency in minHz..maxHz) SpectrumPeak(frequency, value) else null
        }.sortedByDescending { it.db }.take(8)
        // Returns copies, so later analyze calls do not change a frame already returned.
        return SpectrumFrame(smooth.copyOf(), BIN_HZ, floor, peaks, raw.copyOf())
    }

    companion object {
        const val SIZE = 1_024; const val BIN_HZ = 11.71875f
        const val HOP = 480
    }
}
