package com.aldavo.ui

import com.aldavo.dsp.DSP_RATE
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

internal class DeepCwMixer(tone: Double) {
    private val omega = 2.0 * PI * tone / DSP_RATE
    private val inPhase = LowPass()
    private val quadrature = LowPass()
    private var input = 0L
    var output = 0L
        private set
    private var previousI = 0.0
    private var previousQ = 0.0

    fun push(sample: Float, emit: (Float) -> Unit) {
        val angle = input * omega
        val mixedI = inPhase.push(sample * cos(angle))
        val mixedQ = quadrature.push(-sample * sin(angle))
        // Resample by 4/15, interpolating between the previous and current baseband values
        if (input * 4 - output * 15 >= 0) {
            val fraction = (input * 4 - output * 15) / 4.0
            val i = mixedI + fraction * (previousI - mixedI)
            val q = mixedQ + fraction * (previousQ - mixedQ)
            // The i, -q, -i, q cycle is the real part of the baseband value times j^n. The factor
            // of 2 restores the amplitude halved by real mixing.
            emit((2.0 * when ((output % 4).toInt()) {
                0 -> i
                1 -> -q
                2 -> -i
                else -> q
            }).toFloat())
            output++
        }
        previousI = mixedI
        previousQ = mixedQ
        input++
    }

    private class LowPass {
        private var a1 = 0.0
        private var a2 = 0.0
        private var b1 = 0.0
        private var b2 = 0.0

        fun push(input: Double): Double {
            val first = 2.837905225123163e-08 * input + a1
            a1 = 2.0 * input * 2.837905225123163e-08 + 1.9521042830479534 * first + a2
            a2 = 2.837905225123163e-08 * input - 0.9527734497375733 * first
            val second = first + b1
            b1 = 2.0 * first + 1.9794851879071822 * second + b2
            b2 = first - 0.980163740565381 * second
            return second
        }
    }
}
