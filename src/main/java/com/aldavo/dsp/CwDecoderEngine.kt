/*
 * Decodes Morse keying from a stream of audio samples. Each sample is DC-blocked and clamped
 * against a slow envelope, then stored in a replay ring. The unclamped sample goes to the spectrum
 * analyzer, and the clamped one goes to the demodulator once a tone is selected. The demodulator's
 * key states drive the timing decoder. Every HOP samples, analyze() picks or keeps a tone, follows
 * drift and narrows the filter around neighbouring peaks. When an automatic pick jumps to a new
 * tone, buffered audio is replayed so the signal's start is not lost.
 */
package com.aldavo.dsp

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

class CwDecoderEngine(
    config: DecoderConfig,
    private val onToken: (MorseToken) -> Unit,
    private val onToneChanged: (Int?, Long) -> Unit = { _, _ -> },
    private val onFrame: (DecoderFrame) -> Unit = {},
) {
    private val fft = SpectrumAnalyzer()
    private val detector = ToneDetector()
    private val demod = ToneDemodulator()
    private var experiment = DspExperiment()
    // Latest sample position of any emitted token; replay starts after it so the same audio is not
    // decoded twice.
    private var lastTokenSample = -1L
    private val timing: MorseTimingDecoder = MorseTimingDecoder { token ->
        lastTokenSample = max(lastTokenSample, token.sample)
        onToken(token)
    }
    // Ring buffer of one fifth of 48,000 samples, indexed by sample index modulo its size.
    private val preRoll = FloatArray(48_000 / 5)
    private var previousOutput = 0.0
    private var previousInput = 0.0
    private var inputEnvelope = 0.002f
    private var index = 0L
    private var nextFrame = SpectrumAnalyzer.HOP.toLong()
    private var settings = config
    private var tone = config.manualTone
    private var centerHz = (tone ?: 650).toDouble()
    private var driftObservations = 0
    // Sentinels are halved so that index minus the sentinel cannot overflow, and every "recent"
    // test on them stays false.
    private var lastKey = Long.MIN_VALUE / 2
    private var lastSpectrumTone = Long.MIN_VALUE / 2
    private var selectedKeyed = false
    private var interferenceFrames = 0
    private var interferenceSeen = Long.MIN_VALUE / 2
    // When set, the next lock search ignores the currently selected tone.
    private var scanOnNextPeak = false

    init {
        timing.script = config.script
        resetDemod(0)
    }

    fun configure(config: DecoderConfig) {
        if (config == settings) return
        val old = settings
        settings = config
        var nextTone = config.manualTone
        // In automatic mode the current tone survives only if it lies inside the new band;
        // otherwise null deselects it.
        if (nextTone == null) nextTone = tone?.takeIf { it in config.lowHz..config.highHz }
        // Switching from automatic to manual reselects even at the same frequency, so timing
        // restarts.
        if (nextTone != tone || (config.manualTone != null && old.manualTone == null)) {
            select(nextTone, index)
        } else if (old.bandwidth != config.bandwidth || old.manualWpm != config.manualWpm) {
            timing.finish(index); resetDemod(index)
        }
        if (old.manualTone != config.manualTone) {
            detector.reset(index)
            // Returning to automatic makes the next search ignore the old tone.
            scanOnNextPeak = config.manualTone == null
        }
        timing.script = config.script
    }

    val estimatedWpm: Int? get() = timing.wpm

    fun push(sample: Float) {
        // One-pole high-pass: y = x - x_prev + 0.993 * y_prev.
        val output = sample - previousInput + previousOutput * .993
        previousInput = sample.toDouble()
        previousOutput = output
        val audio = output.toFloat()
        // The clamp is eight times the envelope but never below 0.024; envelope 0.01 gives ±0.08.
        // The envelope rises at 0.02 per sample and falls at 0.003, so bursts cannot inflate it
        // quickly.
        val audioBound = max(.024f, inputEnvelope * 8f)
        val bounded = audio.coerceIn(-audioBound, audioBound)
        val magnitude = abs(bounded)
        inputEnvelope += (magnitude - inputEnvelope) * if (magnitude > inputEnvelope) .02f else .003f
        preRoll[(index % preRoll.size).toInt()] = bounded
        fft.push(audio)
        val active = tone
        if (active != null) {
            val state = demod.push(bounded, index, settings.threshold)
            if (state != null) {
                if (state) lastKey = index
                // Key changes are backdated by the demodulator's confirmation delay, floored at
                // zero.
                timing.update(state, (index - ToneDemodulator.CONFIRMATION).coerceAtLeast(0))
            }
        }
        // Incremented before the frame check, so analysis runs after every full HOP of samples.
        index++
        if (index >= nextFrame) {
            nextFrame += SpectrumAnalyzer.HOP
            analyze()
        }
    }

    fun finish() = timing.finish(index)

    internal fun applyExperiment(profile: DspExperiment) {
        // Throws IllegalStateException once any sample has been pushed.
        check(index == 0L)
        experiment = profile
        demod.releaseScale = profile.releaseScale
    }

    fun discontinuity() {
        // Clearing preRoll keeps a later replay from splicing in audio from before the break.
        resetDemod(index); detector.reset(index); inputEnvelope = .002f; preRoll.fill(0f)
    }

    private fun analyze() {
        val frame = fft.analyze(settings.lowHz, settings.highHz)
        val desiredPeak = frame.peaks.firstOrNull { abs(it.hz - centerHz) <= 22 }
        demod.updateNoise(frame.floorDb, fft.uniformNoise, hasNearbyInterference(frame, desiredPeak))
        if (settings.manualTone == null) {
            val previousTone = if (tone != null) centerHz.roundToInt() else null
            // Energy counts as recent if the desired peak is present now or the tone was seen
            // within 11,400 samples.
            val energyRecent = desiredPeak != null || index - lastSpectrumTone <= 11_400
            val demodulatedRecently = timing.hasRecentKeying(index)
            val keyRecent = energyRecent && demodulatedRecently
            // Latches until resetDemod clears it.
            selectedKeyed = selectedKeyed || keyRecent
            val candidate = detector.choose(
                frame, if (scanOnNextPeak) null else previousTone, index, settings.threshold,
                keyRecent, selectedKeyed, if (demodulatedRecently && timing.hasOpenWord) {
                    // While a word is still open, half the current filter width is passed to the
                    // detector; otherwise 0.
                    demod.bandwidth / 2
                } else 0, settings.microphoneInput,
            )
            if (candidate != null) {
                scanOnNextPeak = false
                // Moves of 28 Hz or less are left to followDrift rather than treated as a new
                // tone.
                if (previousTone == null || abs(candidate.hz - previousTone) > 28) {
                    // Replay starts at the latest of buffer start, 1,024 before the candidate
                    // first appeared, and just after the last token. With index 20,000, firstSeen
                    // 15,000 and lastTokenSample 14,500, these are 10,400, 13,976 and 14,501, so
                    // replay begins at 14,501.
                    val replayStart = maxOf(0L, index - preRoll.size, candidate.firstSeen - 1_024, lastTokenSample + 1)
                        .coerceAtMost(index)
                    select(candidate.hz, replayStart, finishPrevious = false)
                    // When replacing a tone, a narrow width is allowed even without a peak at the
                    // new centre.
                    val initialWidth = protectedWidth(frame, allowCarrierOnly = previousTone != null)
                    if (initialWidth < settings.bandwidth) {
                        demod.filter(initialWidth)
                        interferenceSeen = index
                    }
                    // Recomputed because select moved centerHz.
                    val updatedPeak = frame.peaks.firstOrNull { abs(it.hz - centerHz) <= 22 }
                    demod.updateNoise(frame.floorDb, fft.uniformNoise, hasNearbyInterference(frame, updatedPeak))
                    // Replay runs after filter and noise are set, so replayed samples see the new
                    // settings.
                    for (at in replayStart until index) demodulate(preRoll[(at % preRoll.size).toInt()], at)
                }
            }
            if (tone != null) {
                followDrift(frame)
                rejectInterference(protectedWidth(frame))
            }
        } else rejectInterference(manualProtectedWidth(frame, desiredPeak))

        // Reports drift in 5 Hz steps: tone 650 with centre 657.4 gives 655.
        val spectrumTone = tone?.let { anchor -> anchor + ((centerHz - anchor) / 5).roundToInt() * 5 }
        if (spectrumTone != null && frame.peaks.any { abs(it.hz - spectrumTone) < 30 }) {
            lastSpectrumTone = index
        }
        onFrame(DecoderFrame(
            frame,
            spectrumTone,
            estimatedWpm,
            index - lastKey <= 7_800L || index - lastSpectrumTone <= 5_400L,
            index,
        ))
    }

    private fun followDrift(frame: SpectrumFrame) {
        val peak = frame.peaks.firstOrNull { abs(it.hz - centerHz) <= 13 && it.db >= frame.floorDb + 18f }
        if (peak == null) {
            driftObservations = 0; return
        }
        driftObservations++
        if (driftObservations >= 2) {
            val adjustment = ((peak.hz - centerHz) * .30).coerceIn(-2.0, 2.0)
            if (abs(adjustment) > .12) {
                centerHz = (centerHz + adjustment).coerceIn(settings.lowHz.toDouble(), settings.highHz.toDouble())
                demod.tune(centerHz)
            }
        }
    }

    private fun protectedWidth(frame: SpectrumFrame, allowCarrierOnly: Boolean = false): Int {
        val desiredPeak = frame.peaks.firstOrNull { abs(it.hz - centerHz) <= 20 }
        if (desiredPeak == null && !allowCarrierOnly) return settings.bandwidth
        // A neighbour must be 38 Hz to 86% of the bandwidth away. Its level must be within 9 dB of
        // the desired peak, or 24 dB above the floor when no desired peak exists.
        val neighbor = frame.peaks.firstOrNull { peak ->
            val distance = abs(peak.hz - centerHz)
            distance in 38.0..(settings.bandwidth * .86) &&
                peak.db >= when (val desired = desiredPeak) {
                    null -> frame.floorDb + 24f
                    else -> desired.db - 9f
                }
        }
        return neighbor?.let {
            (abs(it.hz - centerHz) * experiment.neighborWidthScale).roundToInt().coerceIn(54, settings.bandwidth)
        } ?: if (desiredPeak == null) {
            settings.bandwidth
        } else if (
            fft.uniformNoise &&
            frame.floorDb > -103f &&
            desiredPeak.db - frame.floorDb < 32f &&
            !hasNearbyInterference(frame, desiredPeak)
        ) {
            minOf(124, settings.bandwidth)
        } else settings.bandwidth
    }

    private fun hasNearbyInterference(frame: SpectrumFrame, desired: SpectrumPeak?): Boolean {
        val outerLimit = (settings.bandwidth * 2.6)
        return frame.peaks.any { peak ->
            val distance = abs(peak.hz - centerHz)
            // Looks from 35 Hz out to 2.6 times the bandwidth, for peaks within 12 dB of the
            // desired one.
            distance in 35.0..outerLimit && (desired == null || peak.db >= desired.db - 12f)
        }
    }

    private fun manualProtectedWidth(frame: SpectrumFrame, desiredPeak: SpectrumPeak?): Int {
        // Manual mode only narrows bandwidths above 100 Hz, and only to 100 Hz, when a peak within
        // 9 dB lies 90 Hz to 1.1 times the bandwidth away.
        if (settings.bandwidth <= 100 || desiredPeak == null) return settings.bandwidth
        val outerLimit = settings.bandwidth * 1.1
        val energy = frame.peaks.any { peak ->
            val distance = abs(peak.hz - centerHz)
            distance in 90.0..outerLimit && peak.db >= desiredPeak.db - 9f
        }
        return if (energy) 100 else settings.bandwidth
    }

    private fun rejectInterference(width: Int) {
        if (width < settings.bandwidth) {
            interferenceSeen = index
            interferenceFrames++
            if (interferenceFrames >= 3 &&
                width < demod.bandwidth - 8 &&
                !demod.isMark) demod.filter(width)
        } else {
            interferenceFrames = 0
            // The filter widens again after 24,000 samples without interference, also only during
            // a space.
            if (demod.bandwidth != settings.bandwidth && index - interferenceSeen > 24_000) {
                if (!demod.isMark) demod.filter(settings.bandwidth)
            }
        }
    }

    private fun select(hz: Int?, at: Long, finishPrevious: Boolean = true) {
        // Flushes the pending element at the switch point; automatic jumps skip this.
        if (tone != null && finishPrevious) timing.finish(at)
        tone = hz
        resetDemod(at)
        onToneChanged(hz, at)
    }

    private fun resetDemod(at: Long) {
        timing.reset(settings.manualWpm, at)
        centerHz = (tone ?: 650).toDouble()
        driftObservations = 0
        selectedKeyed = false
        interferenceFrames = 0
        interferenceSeen = Long.MIN_VALUE / 2
        demod.reset(centerHz, settings.bandwidth)
        lastKey = Long.MIN_VALUE / 2
        lastSpectrumTone = Long.MIN_VALUE / 2
    }

    // Same path as in push, used for replayed samples at their original positions.
    private fun demodulate(sample: Float, at: Long) {
        val state = demod.push(sample, at, settings.threshold) ?: return
        if (state) lastKey = at
        timing.update(state, (at - ToneDemodulator.CONFIRMATION).coerceAtLeast(0))
    }
}
