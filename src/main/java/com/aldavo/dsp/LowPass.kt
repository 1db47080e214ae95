/*
 * Chains two Biquad stages so each input passes through first, then second.
 */
package com.aldavo.dsp

internal class LowPass {
    private val first = Biquad()
    private val second = Biquad()

    fun reset(bandwidth: Int, clear: Boolean) {
        // Both stages get half the bandwidth, e.g. 200 gives 100.0.
        first.reset(bandwidth / 2.0, .5411961, clear)
        second.reset(bandwidth / 2.0, 1.306563, clear)
    }

    fun push(x: Double) = second.push(first.push(x))
}
