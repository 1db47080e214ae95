package com.aldavo.dsp

import kotlin.math.cos
import kotlin.math.sin

/** Second-order low-pass section (transposed direct form II) at a 12 kHz sample rate. */
internal class Biquad {
    private var a1 = 0.0
    private var a2 = 0.0
    private var b0 = 0.0
    private var s1 = 0.0
    private var s2 = 0.0

    fun reset(hz: Double, quality: Double, clear: Boolean) {
        // Sample rate is fixed at 12000, so hz must stay below 6000; quality of zero divides by
        // zero.
        val angle = 2 * Math.PI * hz / DSP_RATE
        val alpha = sin(angle) / (2 * quality)
        val norm = 1 / (1 + alpha)
        b0 = (1 - cos(angle)) * norm / 2
        a1 = -2 * cos(angle) * norm
        a2 = (1 - alpha) * norm
        // With clear false the delay state is kept, so coefficients change without restarting the
        // output.
        if (clear) {
            s1 = 0.0
            s2 = 0.0
        }
    }

    // b1 = 2 * b0 and b2 = b0 for a low-pass section.
    fun push(x: Double): Double {
        val y = b0 * x + s1
        s1 = 2 * b0 * x - a1 * y + s2
        s2 = b0 * x - a2 * y
        return y
    }
}
