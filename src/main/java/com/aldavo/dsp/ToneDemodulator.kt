/*
 * Detects whether a tone at the tuned frequency is keyed by mixing the input with a rotating
 * quadrature oscillator and low-pass filtering both products. It takes the envelope on every 24th
 * sample. That envelope is compared with an adaptive opening level built from a slow noise floor,
 * a decaying peak and the spectral noise estimate that updateNoise supplies. A state change must
 * persist for CONFIRMATION sample units before it takes effect. Release uses a lower level than
 * opening, so a wavering signal does not chatter.
 */
package com.aldavo.dsp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal class ToneDemodulator {
    companion object { const val CONFIRMATION = 96L }
    private val i = LowPass(); private val q = LowPass()
    private var stepI = 0.0; private var stepQ = 0.0; private var oscI = 1.0; private var oscQ = 0.0
    private var floor = 0.0; private var peak = 0.0; private var spectralNoise = 0.0; private var noiseGain = 0.0
    private var recentLevel = 0.0; private var broadNoise = false; private var uniformNoise = false; private var interferenceHold = 0
    var releaseScale = 1.0
    private var down = false; private var pending = false; private var changed = 0L; var bandwidth = 200; private set

    fun tune(hz: Double) {
        // Only the step changes, not the oscillator phase, so retuning keeps the mixer continuous.
        val phase = 2.0 * PI * hz / DSP_RATE; stepI = cos(phase); stepQ = sin(phase)
    }

    fun reset(hz: Double, bandwidth: Int) {
        tune(hz); oscI = 1.0; oscQ = 0.0; floor = 0.0; peak = 0.0; spectralNoise = 0.0; recentLevel = 0.0
        broadNoise = false; uniformNoise = false; interferenceHold = 0; down = false; pending = false; changed = 0
        filter(bandwidth, clear = true)
    }

    // Scales the spectral noise floor to the envelope level expected for this filter bandwidth.
    fun filter(width: Int, clear: Boolean = false) {
        // For width 200 this gives sqrt(11.38) × 1.65 ≈ 5.57.
        bandwidth = width; noiseGain = sqrt(2.0 * width * 1_024 / 36_000.0) * 1.65
        i.reset(width, clear); q.reset(width, clear)
    }
    fun updateNoise(floorDb: Float, uniform: Boolean, interference: Boolean) {
        // Converts decibels to amplitude, so -80 dB becomes 1e-4 times noiseGain.
        val instant = 10.0.pow(floorDb / 20.0) * noiseGain
        // The estimate rises faster (0.38) than it falls (0.18).
        spectralNoise += (instant - spectralNoise) * if (instant > spectralNoise) 0.38 else 0.18
        // Hysteresis: broad noise starts above -82 dB and ends only at or below -85 dB.
        broadNoise = if (broadNoise) floorDb > -85f else floorDb > -82f
        uniformNoise = uniform
        // One interference report suppresses flat-noise handling for the next 25 noise updates.
        interferenceHold = if (interference) 25 else (interferenceHold - 1).coerceAtLeast(0)
    }
    val isMark get() = down

    fun push(value: Float, at: Long, threshold: Int): Boolean? {
        val nextI = oscI * stepI - oscQ * stepQ; oscQ = oscQ * stepI + oscI * stepQ; oscI = nextI
        val inPhase = i.push(value * oscI); val quadrature = q.push(value * oscQ)
        // The keying state is only evaluated every 24th sample.
        if (at % 24 != 0L) return null
        // Mixing halves a tone's amplitude, so doubling restores the envelope.
        val tone = sqrt(inPhase * inPhase + quadrature * quadrature) * 2.0
        recentLevel = max(tone, recentLevel * 0.9995)
        val noCarrier = recentLevel < 0.0018
        val flatNoise = uniformNoise && interferenceHold == 0 && (broadNoise || noCarrier)
        peak = max(tone, peak * if (flatNoise) 0.98 else 0.994)
        // The floor adapts only while idle. Capping input at 1.5 × floor + 0.0005 keeps a starting
        // tone from dragging it up quickly.
        if (!down && !pending) {
            val edge = min(tone, floor * 1.5 + 0.0005)
            floor += (edge - floor) * if (edge < floor) 0.16 else 0.035
        }
        val relative = threshold * 0.0032 + 0.23
        val minimum = if (flatNoise) max(0.0002, spectralNoise) else 0.0016
        val floorRatio = if (flatNoise) threshold * 0.011 + 1.7 else threshold * 0.019 + 2.6
        // With threshold 50 and no flat noise, relative is 0.39 and floorRatio 3.55. A floor of
        // 0.001 and a peak of 0.02 then give max(0.0016, 0.00355, 0.0078) = 0.0078.
        val open = max(minimum, max(floor * floorRatio, peak * relative))
        // While keyed down, release happens below a lower level than the opening one.
        val level = if (down) (if (flatNoise) 0.66 else 0.72) * open * releaseScale else open
        val wanted = tone > level
        // A disagreement must last 96 units, four evaluations after the first. Agreeing again in
        // between cancels it.
        if (wanted == down) pending = false
        else if (!pending) { pending = true; changed = at }
        else if (at - changed >= CONFIRMATION) { down = wanted; pending = false }
        // Non-evaluated samples return null, and evaluated ones return the current state.
        return down
    }
}
