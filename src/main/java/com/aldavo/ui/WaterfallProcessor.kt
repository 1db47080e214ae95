/*
 * Turns spectrum frames into a scrolling colour waterfall held in a fixed ring of pixel rows.
 * append maps each frame onto WIDTH columns by interpolating dB values, scales them against a
 * slowly tracked noise floor, and keeps the per-column maximum in pending until speed.framesPerRow
 * frames have arrived. It then writes one coloured row above the previous newest row. copyInto
 * draws the ring newest-first into a bitmap. Both calls share the state under the instance lock,
 * and any change of span, axis, palette, speed or contrast erases the history.
 */
package com.aldavo.ui

import android.graphics.Bitmap
import com.aldavo.domain.SpectrumRange
import com.aldavo.domain.WaterfallPalette
import com.aldavo.domain.WaterfallSpeed
import com.aldavo.dsp.SpectrumFrame
import com.aldavo.rig.RfAxis
import kotlin.math.roundToInt

/** Scrolling waterfall image built row by row from spectrum frames. */
class WaterfallProcessor {
    /**
     * Ring buffer of HEIGHT rows. The row at index newest is the most recent one.
     */
    private val pixels = IntArray(WIDTH * HEIGHT) { EMPTY }
    /**
     * Normalised levels collected for the row being built, where 0 is the floor and 1 is one
     * contrastSpan above it.
     */
    private val pending = FloatArray(WIDTH)
    private var range: SpectrumRange? = null
    private var rfAxis: RfAxis? = null
    private var style: Triple<WaterfallPalette, WaterfallSpeed, Int>? = null
    private var background: Float? = null
    private var newest = 0
    private var count = 0

    private val palettes = mapOf(
        WaterfallPalette.Thermal to gradient(0xFF080E17.toInt(), 0xFF202657.toInt(), 0xFF4C5397.toInt(), 0xFFC86B43.toInt(), 0xFFFFD36B.toInt(), 0xFFFFF6C5.toInt()),
        WaterfallPalette.Ice to gradient(0xFF080E17.toInt(), 0xFF142D52.toInt(), 0xFF245F8F.toInt(), 0xFF31B0CC.toInt(), 0xFFA4ECF2.toInt(), 0xFFF3FFFF.toInt()),
        WaterfallPalette.Gray to gradient(0xFF080E17.toInt(), 0xFF242A31.toInt(), 0xFF5A616A.toInt(), 0xFFA2A9B2.toInt(), 0xFFF5F7FA.toInt()),
    )

    /**
     * Spreads the stops evenly over 256 entries and blends each channel linearly. With six stops,
     * index 51 gives position 1.0, which is exactly the second stop. Index 255 gives base 4 with
     * fraction 1, which is exactly the last stop.
     */
    private fun gradient(vararg colors: Int) = IntArray(256) { index ->
        val position = index * (colors.size - 1) / 255f
        val base = position.toInt().coerceAtMost(colors.size - 2)
        val fraction = position - base
        fun channel(shift: Int): Int {
            val start = colors[base] ushr shift and 0xFF
            val end = colors[base + 1] ushr shift and 0xFF
            return (start + (end - start) * fraction).roundToInt()
        }
        (0xFF shl 24) or (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
    }

    fun clear() = synchronized(this) {
        pixels.fill(EMPTY)
        newest = 0
        count = 0
        background = null
    }

    fun append(frame: SpectrumFrame, span: SpectrumRange, contrast: Int, axis: RfAxis? = null, palette: WaterfallPalette = WaterfallPalette.Thermal, speed: WaterfallSpeed = WaterfallSpeed.Fast) = synchronized(this) {
        val newStyle = Triple(palette, speed, contrast)
        // Rows drawn with other settings would not line up with the new ones, so the image starts
        // over.
        if (span != range || axis != rfAxis || newStyle != style) {
            clear()
            range = span
            rfAxis = axis
            style = newStyle
        }

        // The reference floor follows the measured noise floor slowly, so
        // short bursts do not shift the colour scale.
        val measuredFloor = (frame.floorDb + 7f).coerceAtLeast(-99f)
        // Exponential smoothing with weight 0.08, so each frame moves the floor 8% of the way
        // toward the new measurement.
        val floor = background?.let { it + (measuredFloor - it) * 0.08f } ?: measuredFloor
        background = floor
        // Contrast 0 spans 63 dB and contrast 50 spans 46 dB, so a higher contrast gives a
        // stronger colour for the same signal.
        val contrastSpan = 63f - contrast * 0.34f
        for (px in 0 until WIDTH) {
            val hz = span.low + (span.high - span.low) * px / (WIDTH - 1f)
            val instant = (spectrumDbAt(frame.instantDb, frame.binHz, hz) - floor) / contrastSpan
            // The first frame of a row replaces the old values, and later frames keep the peak.
            pending[px] = if (count == 0) instant else maxOf(pending[px], instant)
        }
        count++
        if (count < speed.framesPerRow) return@synchronized

        count = 0
        // Moves one row up with wraparound, for example from 0 to 127.
        newest = (newest + HEIGHT - 1) % HEIGHT
        val row = newest * WIDTH
        val selectedPalette = palettes.getValue(palette)
        for (px in 0 until WIDTH) pixels[row + px] = selectedPalette[(pending[px] * 255).toInt().coerceIn(0, 255)]
    }

    fun copyInto(bitmap: Bitmap, expected: RfAxis? = rfAxis): Boolean = synchronized(this) {
        // The axis may have changed since the caller read it; rows drawn for
        // another axis would appear at the wrong frequencies.
        if (expected != rfAxis) return@synchronized false
        // Rows from newest to the end go on top, and the wrapped rows 0 to newest−1 follow below
        // them.
        val firstRows = HEIGHT - newest
        bitmap.setPixels(pixels, newest * WIDTH, WIDTH, 0, 0, WIDTH, firstRows)
        if (newest > 0) bitmap.setPixels(pixels, 0, WIDTH, 0, firstRows, WIDTH, newest)
        true
    }

    companion object {
        const val WIDTH = 640
        const val HEIGHT = 128
        const val EMPTY = 0xFF080E17.toInt()
    }
}

/** Linearly interpolate the processed spectrum at an arbitrary frequency. */
fun spectrumDbAt(bins: FloatArray, binHz: Float, hz: Float): Float {
    // Frequencies outside the bins clamp to the first or last bin.
    val position = (hz / binHz).coerceIn(0f, bins.lastIndex.toFloat())
    val index = position.toInt()
    val next = (index + 1).coerceAtMost(bins.lastIndex)
    return bins[index] + (bins[next] - bins[index]) * (position - index)
}
