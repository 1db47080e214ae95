/*
 * Turns a timed sequence of key states into Morse characters and word spaces, which it delivers
 * through `emit`. `update` closes a mark or space run each time the key state changes. Until a dot
 * length is known, runs wait in `pending`; `acquire` scores every speed from 5 to 50 WPM against
 * them and then replays the queue through `decode`. After that, each run is decoded at once, and
 * `adapt` nudges `dot` toward recent element lengths. Gap statistics set the letter and word
 * thresholds. A "speed probe" re-queues runs after an unusual pause so the speed can be
 * re-estimated. `reset` must come first, since it sets `start`; then `update` is called with
 * non-decreasing times, and `finish` ends the stream.
 */
package com.aldavo.dsp

import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Decodes Morse from a stream of mark/space transitions.
 *
 * When no speed is fixed, the dot length is estimated from the first marks and gaps and then
 * adapted as dits and dashes arrive. Letter and word gaps follow the observed gap lengths.
 */
internal class MorseTimingDecoder(private val emit: (MorseToken) -> Unit) {

    /**
     * Passed to `MorseAlphabet.decode` in `flush`, so a change applies from the next completed
     * character.
     */
    var script: MorseScript = MorseScript.Latin

    /** Best current speed estimate, 5–50 WPM, whether manually fixed or adaptively inferred. */
    val wpm: Int?
        get() = if (dot == 0.0) null else (DOT_SAMPLES_AT_1_WPM / dot).roundToInt().coerceIn(5, MAX_WPM)

    /**
     * When set, `adapt` returns early, no speed probe can start, and `isClippedDit` skips its
     * warm-up check.
     */
    private var fixedWpm: Int? = null
    /**
     * Length of one unit in the same units as `at`; 0.0 means no estimate yet, so `wpm` is null
     * and runs are queued.
     */
    private var dot = 0.0
    /**
     * Runs held while `dot` is unknown or a probe runs; capped at `MAX_PROVISIONAL`, dropping the
     * oldest.
     */
    private val pending = ArrayDeque<Run>()
    /**
     * Up to `SMOOTHING` per-element unit estimates (a dit's length, or a dash's length divided by
     * three).
     */
    private val recent = ArrayDeque<Double>()
    private val shortGaps = ArrayDeque<Long>()
    private val letterGaps = ArrayDeque<Long>()
    /**
     * Gaps of at least letter length, stored as multiples of `dot`, up to `MAX_BOUNDARY_SAMPLES`.
     */
    private val boundaryGaps = ArrayDeque<Double>()
    private var gapUnit: Double? = null
    private var letterSpacing: Double? = null
    /**
     * In dot units, unlike `gapUnit` and `letterSpacing`, which are in time units.
     */
    private var stretchedLetterSpacing: Double? = null
    private val symbol = StringBuilder()
    /**
     * Set when a thirteenth element arrives; `flush` then emits U+FFFD instead of looking the code
     * up.
     */
    private var overflow = false
    private var wasMark = false
    private var start = 0L
    /**
     * Silence before the first mark is never passed to `accept`.
     */
    private var heard = false
    /**
     * Stays true until a mark is decoded, so no space is emitted at the start or twice in a row.
     */
    private var spaced = true
    /**
     * Halved so that `run.start - lastMarkEnd` and `at - lastKeying` cannot overflow for
     * non-negative times.
     */
    private var lastMarkEnd = Long.MIN_VALUE / 2
    private var lastMarkLength = 0L
    private var lastKeying = Long.MIN_VALUE / 2
    private var previousPause: Run? = null
    /**
     * While non-null, runs are queued rather than decoded, and `update` stops calling `gap` on
     * silence.
     */
    private var speedProbePause: Run? = null
    /**
     * Marks longer than this are ignored both by `decode` and by keying detection.
     */
    private val longestMark = 10_200L
    /**
     * The last decoded mark and gap lengths, read by `isClippedDit`.
     */
    private var decodedMarkLength = 0L
    private var decodedGapLength = 0L

    /** True when marks of similar length were keyed shortly before [at]. */
    fun hasRecentKeying(at: Long): Boolean =
        at - lastKeying <= max(10_200.0, dot * 8)

    /** True while a word has been started and no word space has been emitted yet. */
    internal val hasOpenWord: Boolean
        get() = !spaced

    fun reset(manualWpm: Int?, at: Long) {
        fixedWpm = manualWpm
        // Example: 20 WPM gives 14 400 / 20 = 720 per dot; null leaves 0.0, so the speed is
        // acquired.
        dot = manualWpm?.let { DOT_SAMPLES_AT_1_WPM / it } ?: 0.0
        pending.clear()
        speedProbePause = null
        recent.clear()
        shortGaps.clear()
        letterGaps.clear()
        boundaryGaps.clear()
        gapUnit = null
        letterSpacing = null
        stretchedLetterSpacing = null
        symbol.clear()
        overflow = false
        wasMark = false
        start = at
        heard = false
        spaced = true
        lastMarkEnd = Long.MIN_VALUE / 2
        lastMarkLength = 0
        lastKeying = Long.MIN_VALUE / 2
        previousPause = null
        decodedMarkLength = 0
        decodedGapLength = 0
    }

    fun update(mark: Boolean, at: Long) {
        if (mark != wasMark) {
            // The run just ended has the previous state, from `start` to `at`.
            val run = Run(wasMark, start, at - start)
            // A space at least `speedProbeEndGap` long ends the probe before that space is
            // accepted.
            if (mark && speedProbePause != null && run.length >= speedProbeEndGap()) {
                finishSpeedProbe()
            }
            if (wasMark || heard) accept(run)
            // A long pause with nothing queued starts a probe. At dot 720, 3.2 dots is 2 304, so
            // the 3 180 floor applies.
            if (mark && heard && fixedWpm == null && dot > 0 && pending.isEmpty() &&
                run.length >= speedProbeGap()
            ) {
                speedProbePause = run
            }
            wasMark = mark
            start = at
            if (mark) heard = true
        }
        // Silence that reaches max(1 620, 2.3 dots) also ends the probe without waiting for the
        // next mark.
        if (!mark && speedProbePause != null && at - start >= speedProbeEndGap()) {
            finishSpeedProbe()
        }
        // Runs on every silent update, so letters flush and word spaces appear while the silence
        // lasts; `flush` on an empty symbol and the `spaced` flag keep repeats harmless.
        if (!mark && heard && dot > 0 && speedProbePause == null) gap(at - start, at)
        if (!mark && dot == 0.0 && at - start > 6_600.0) {
            // No speed yet: a long silence after some marks forces an estimate from what is pending.
            if (pending.any { it.mark }) {
                acquire()
                gap(at - start, at)
            }
        }
    }

    fun finish(at: Long) {
        if (speedProbePause != null) finishSpeedProbe()
        if (dot == 0.0 && pending.any { it.mark }) acquire()
        // A still-running mark, or silence shorter than a letter gap, leaves the character
        // unfinished; it is emitted as U+FFFD with its elements, plus "…" for an open mark.
        if (wasMark || (dot != 0.0 && at - start < letterGap())) {
            if (symbol.isNotEmpty() || (wasMark && at - start <= longestMark)) {
                val marker = if (wasMark) "…" else ""
                emit(MorseToken("\uFFFD", symbol.toString() + marker, at))
                symbol.clear()
            }
        } else {
            // `flush` does not emit a word space, so a final space is never added here.
            flush(at)
        }
    }

    private fun accept(run: Run) {
        if (!run.mark) previousPause = run
        // A probe can start only on the first element of a character, after a pause between max(1
        // 740, 2.4 dots) and `speedProbeGap`. Example at dot 720: a pause of 2 000 followed by a 1
        // 080 mark (1.5 units, neither dit nor dash) starts one.
        if (run.mark && fixedWpm == null && dot > 0 && speedProbePause == null &&
            symbol.isEmpty()
        ) {
            val previous = previousPause
            val markUnits = run.length / dot
            val ordinaryDash = markUnits in 2.36..3.65
            if (previous != null && previous.length >= max(
                    1_740.0,
                    dot * 2.4,
                ) &&
                previous.length < speedProbeGap() &&
                markUnits in 0.5..5.4 &&
                // Marks of ordinary dit or dash length after the pause do not start a speed probe.
                !(markUnits in 0.76..1.3) &&
                !ordinaryDash
            ) {
                speedProbePause = previous
            }
        }

        // Keying is tracked only for marks from 192 to `longestMark` and, once a dot is known,
        // within 0.45–4.2 dots.
        if (run.mark && 192L <= run.length && run.length <= longestMark &&
            (dot == 0.0 || run.length >= dot * 0.45 &&
                run.length <= dot * 4.2)
        ) {
            val pause = run.start - lastMarkEnd
            val shortest = min(lastMarkLength, run.length)
            // Example: marks of 720 and 2 160 (ratio 3) with a 720 pause qualify, since 720 ≥
            // max(144, 130) and 720 ≤ 4 320.
            if (shortest > 0 && max(lastMarkLength, run.length) <= shortest * 4.5 &&
                pause >= max(144.0, shortest * 0.18) &&
                pause <= max(4_320.0, dot * 4.2)
            ) {
                // Counts as keying only when two neighbouring marks of similar length are
                // separated by a plausible pause.
                lastKeying = run.start + run.length
            }
            lastMarkEnd = run.start + run.length
            lastMarkLength = run.length
        }
        // The normal path once a speed is known; everything below only queues.
        if (dot > 0 && speedProbePause == null) {
            decode(run)
            return
        }
        if (pending.size == MAX_PROVISIONAL) pending.removeFirst()
        pending += run
        val pendingMarks = pending.count(Run::mark)
        if (speedProbePause != null) {
            // Four marks are enough to settle a running speed probe.
            if (pendingMarks >= 4) finishSpeedProbe()
        } else if (pendingMarks >= 5 ||
            (pendingMarks >= 3 && !run.mark && run.length > 2_400.0)
        ) {
            acquire()
        }
    }

    private fun acquire() {
        // Spaces of 10 800 or more are left out of the scoring but stay in `pending` and are still
        // replayed.
        val evidence = pending.filter { it.mark || it.length < 10_800.0 }
        if (evidence.none(Run::mark)) return
        dot = estimateUnit(evidence)
        // Replaying decodes the queued gaps with the new `dot` too, so letters and words split
        // correctly.
        replayPending()
    }

    /**
     * Only whole WPM steps are tried, and a strict `<` keeps the slower speed on ties. Example:
     * marks 720, 2 160, 720 with gaps of 720 score zero error at 20 WPM, leaving only the prior
     * 0.014·ln(22/20) ≈ 0.0013.
     */
    private fun estimateUnit(evidence: List<Run>): Double {
        var best = Double.POSITIVE_INFINITY
        var bestUnit = 0.0
        for (speed in 5..MAX_WPM) {
            val unit = DOT_SAMPLES_AT_1_WPM / speed
            // WPM prior is deliberately secondary to timing consistency.
            var score = 0.014 * abs(ln(speed / 22.0))
            for (run in evidence) {
                val ratio = run.length / unit
                score += if (run.mark) {
                    min(error(ratio, 1.0), error(ratio, 3.0))
                } else {
                    // Gaps may be one, three or seven units; the cap keeps odd gaps from dominating.
                    minOf(error(ratio, 1.0), error(ratio, 3.0) + LETTER_GAP_ERROR_OFFSET,
                        error(ratio, 7.0) + WORD_GAP_ERROR_OFFSET, 0.16)
                }
            }
            if (score < best) {
                best = score
                bestUnit = unit
            }
        }
        return bestUnit
    }


    private fun finishSpeedProbe() {
        val pause = checkNotNull(speedProbePause)
        speedProbePause = null
        val marks = pending.filter(Run::mark)
        // With fewer than four marks, the queue is simply replayed at the old dot.
        if (marks.size >= 4) {
            val inferred = unitFromRuns(marks) ?: unitFromOnsets(marks)
            if (inferred != null) {
                val ratio = inferred / dot
                // Keep the current estimate when the probe roughly agrees with it.
                if (ratio < CORRECTED_UNIT_MIN_RATIO || ratio > CORRECTED_UNIT_MAX_RATIO) {
                    dot = inferred
                    recent.clear()
                    shortGaps.clear()
                    letterGaps.clear()
                    boundaryGaps.clear()
                    gapUnit = null
                    letterSpacing = null
                    stretchedLetterSpacing = null
                    // The pause was already decoded at the old dot; this re-judges it as a letter
                    // or word boundary at the new one.
                    gap(pause.length, pause.start + pause.length)
                }
            }
        }
        replayPending()
    }

    /**
     * Scores all queued runs, gaps included, then requires each mark to be dit-like or dash-like,
     * with at least one of each.
     */
    private fun unitFromRuns(marks: List<Run>): Double? {
        val all = pending.toList()
        val unit = estimateUnit(all)
        val ratios = marks.map { it.length / unit }
        val coherent = ratios.all { it in 0.72..1.28 || it in 2.45..3.55 } &&
            ratios.any { it < 1.3 } && ratios.any { it > 2.4 }
        if (!coherent) return null
        // Require at least two gaps of about one unit to back the estimate.
        val supportPairs = pending.count { !it.mark && it.length / unit in 0.62..1.35 }
        return unit.takeIf { supportPairs >= 2 }
    }

    /**
     * Assumes successive marks start two units apart (dit and gap) or four units apart (dash and
     * gap). Example: starts at 0 and 1 200 followed by 2 400 give a unit of 600; a 700 dit gives a
     * residual gap of (1 200 − 700) / 600 ≈ 0.83.
     */
    private fun unitFromOnsets(marks: List<Run>): Double? {
        val intervals = marks.zipWithNext { first, second -> second.start - first.start }
        val unit = intervals.min().toDouble() / 2.0
        if (unit !in MIN_SPEED_PROBE_UNIT_SAMPLES..MAX_SPEED_PROBE_UNIT_SAMPLES) return null
        // Onsets must be two or four units apart, at least one dash interval must be present,
        // and at least two of the gaps after the marks must be shortened.
        if (intervals.none { it / unit in 3.75..4.25 }) return null
        var compressedGaps = 0
        // `zip` pairs each mark but the last with the interval that follows it.
        marks.zip(intervals).forEach { (mark, interval) ->
            val residual = (interval - mark.length) / unit
            val validPattern = when (interval / unit) {
                in 1.8..2.2 -> mark.length / unit in 0.8..1.8
                in 3.75..4.25 -> mark.length / unit in 2.7..3.8
                else -> false
            }
            if (!validPattern || residual !in 0.2..1.3) return null
            // A residual of at most 0.65 units means the gap was shorter than one unit.
            if (residual <= 0.65) compressedGaps++
        }
        return unit.takeIf { compressedGaps >= 2 }
    }

    private fun replayPending() {
        while (pending.isNotEmpty()) decode(pending.removeFirst())
    }

    private fun speedProbeGap(): Double = max(
        MIN_SPEED_PROBE_GAP_SAMPLES,
        dot * 3.2,
    )

    private fun speedProbeEndGap(): Double = max(
        1_620.0,
        dot * 2.3,
    )

    private fun error(ratio: Double, n: Double): Double {
        // Squared log of the ratio, so halving and doubling cost the same; the 0.05 floor keeps
        // `ln` finite on zero-length runs.
        val z = ln((ratio / n).coerceAtLeast(0.05))
        return (z * z).coerceAtMost(MAX_ERROR)
    }

    private fun decode(run: Run) {
        if (run.mark) {
            // Very short marks are dropped unless they look like a clipped dit.
            val ambiguousDebouncedTransient = run.length < dot * 0.36
            if (run.length > longestMark ||
                (
                        ambiguousDebouncedTransient &&
                            !isClippedDit(run.length)
                        )
            ) return
            // At dot 720, marks over 1 368 are dashes.
            val dash = run.length > dot * 1.9
            if (symbol.length < 12) symbol.append(if (dash) '-' else '.') else overflow = true
            spaced = false
            decodedMarkLength = run.length
            // Transients and overlong marks are decoded but do not move the speed.
            if (!ambiguousDebouncedTransient && run.length < dot * 4.5) {
                val estimate = run.length / if (dash) 3.0 else 1.0
                adapt(estimate)
            }
        } else {
            decodedGapLength = run.length
            gap(run.length, run.start + run.length)
            observeGap(run.length)
        }
    }

    private fun isClippedDit(markLength: Long): Boolean {
        // Needs four adaptive samples unless the speed is fixed, and a preceding dot in a symbol
        // of at least two elements.
        if ((fixedWpm == null && recent.size < 4) ||
            markLength < max(120.0, dot * 0.24) ||
            symbol.length < 2 || symbol.last() != '.'
        ) return false
        val completedDotRatio = decodedMarkLength / dot
        // The previous mark must be a dit of 0.5–1.0 dots, followed by a gap of at least 1.3 dots.
        return completedDotRatio in 0.5..1.0 && decodedGapLength >= dot * 1.3
    }

    private fun adapt(estimate: Double) {
        if (fixedWpm != null) return
        if (recent.size == SMOOTHING) recent.removeFirst()
        recent += estimate
        if (recent.size < 4) return
        val sorted = recent.sorted()
        // Uses the upper median of up to seven samples and moves 26% toward it. Example: dot 720
        // and median 800 give 740.8. The clamp spans 50 to 5 WPM.
        dot = (dot + 0.26 * (sorted[sorted.size / 2] - dot)).coerceIn(288.0, DOT_CEIL_SAMPLES)
    }

    private fun gap(length: Long, at: Long) {
        if (length >= letterGap()) flush(at)
        // Word spaces are emitted once per word because `spaced` is set here and cleared only by a
        // decoded mark.
        if (length >= wordGap() && !spaced) {
            emit(MorseToken(" ", "", at))
            spaced = true
        }
    }

    private fun observeGap(length: Long) {
        // Gaps of 0.5–1.4 dots feed the element-gap median; gaps between 1.4 dots and
        // `letterGap()` are not recorded.
        if (length >= dot * ELEMENT_GAP_MIN_RATIO && length <= dot * 1.4) {
            gapUnit = gapMedian(shortGaps, length, 2)
        } else if (length >= letterGap()) {
            observeBoundaryGap(length / dot)
            // Until `letterSpacing` exists, gaps under 6.4 dots count as letter gaps; after that,
            // gaps under the ordinary word gap do.
            if (length < (if (letterSpacing == null) dot * 6.4 else ordinaryWordGap())) {
                letterSpacing = gapMedian(letterGaps, length, 2)
            }
        }
    }

    private fun observeBoundaryGap(ratio: Double) {
        val previous = stretchedLetterSpacing
        // Example: with no stretched spacing, anything over 64 dots resets the samples; with
        // spacing 15, the limit is 70.
        if (ratio > max(64.0, (previous ?: 0.0) * 14 / 3)) {
            // A pause this long is a break in sending, not a spacing sample.
            boundaryGaps.clear()
            stretchedLetterSpacing = null
            return
        }
        if (boundaryGaps.size == MAX_BOUNDARY_SAMPLES) boundaryGaps.removeFirst()
        boundaryGaps += ratio
        if (previous != null && boundaryGaps.count { it < 4.8 } >= 2) {
            // Ordinary letter gaps are back, so the stretched spacing no longer applies.
            stretchedLetterSpacing = null
        }
        if (boundaryGaps.size < MIN_BOUNDARY_SAMPLES) return
        val floor = boundaryGaps.min()
        // A shortest boundary under 6 dots means letters are spaced normally, so no stretched
        // spacing is inferred.
        if (floor < 6.0) return
        // Stretched letter gaps cluster near the shortest boundary; word gaps sit
        // roughly two to three times further out.
        val clusterRatios = boundaryGaps.filter {
            it <= 1.25 * floor
        }
        // Example: floor 7 gives a cluster up to 8.75 and word-gap trials from 12.25 to 22.05.
        val wordGapTrials = boundaryGaps.count {
            it <= 3.15 * floor && 1.75 * floor <= it
        }
        if (clusterRatios.size >= 3 && wordGapTrials >= 2) stretchedLetterSpacing = clusterRatios.average()
    }

    private fun gapMedian(source: ArrayDeque<Long>, length: Long, needed: Int): Double? {
        if (source.size == SMOOTHING) source.removeFirst()
        source += length
        if (source.size < needed) return null
        val sorted = source.sorted()
        val index = sorted.size / 2
        // Averages the two middle values, which is the same value for odd sizes. Example: 600,
        // 700, 800, 900 gives (800 + 700) / 2 = 750.
        return (sorted[index] + sorted[(sorted.size - 1) / 2]) / 2.0
    }

    private fun letterGap(): Double {
        // Element gaps can shorten the threshold by at most 15%. Example at dot 720: gapUnit 600
        // is clamped to 612, giving 1 254.6; with no gapUnit, the threshold is 1 476.
        val stable = gapUnit?.coerceIn(dot * 0.85, dot) ?: dot
        return stable * LETTER_GAP_RATIO
    }

    private fun wordGap(): Double =
        stretchedLetterSpacing?.let { dot * it * INTER_WORD_OVER_STRETCHED_RATIO }
            ?: ordinaryWordGap()

    private fun ordinaryWordGap(): Double =
        letterSpacing?.let {
            // Observed letter spacing × 1.45, bounded between 5.15 and 9 dots; with no spacing
            // yet, 5.55 dots (3 996 at dot 720).
            min(max(dot * 5.15, it * 1.45),
                dot * ORDINARY_WORD_MAX_RATIO)
        } ?: dot * ORDINARY_WORD_RATIO

    private fun flush(at: Long) {
        if (symbol.isEmpty()) return
        val code = symbol.toString()
        // Unknown codes and overflowed symbols both become U+FFFD; only an overflow adds "…" to
        // the shown code.
        val glyph = if (overflow) "\uFFFD" else MorseAlphabet.decode(code, script) ?: "\uFFFD"
        val display = if (overflow) "$code…" else code
        emit(MorseToken(glyph, display, at))
        symbol.clear()
        overflow = false
    }

    private data class Run(val mark: Boolean, val start: Long, val length: Long)

    private companion object {
        const val MAX_WPM = 50
        /**
         * Dot length at 1 WPM; dividing it by a speed gives that speed's dot, such as 720 at 20
         * WPM.
         */
        const val DOT_SAMPLES_AT_1_WPM = 1_200.0 * 12.0
        const val DOT_CEIL_SAMPLES = 2_880.0
        const val SMOOTHING = 7
        const val MAX_PROVISIONAL = 32
        /**
         * Caps each run's error so one outlier cannot outweigh many consistent runs.
         */
        const val MAX_ERROR = 1.0
        const val LETTER_GAP_RATIO = 2.05
        const val INTER_WORD_OVER_STRETCHED_RATIO = 1.55
        const val ORDINARY_WORD_RATIO = 5.55
        const val ORDINARY_WORD_MAX_RATIO = 9.0
        const val ELEMENT_GAP_MIN_RATIO = 0.5
        const val MAX_BOUNDARY_SAMPLES = 14
        const val MIN_BOUNDARY_SAMPLES = 5
        const val MIN_SPEED_PROBE_GAP_SAMPLES = 3_180.0
        const val LETTER_GAP_ERROR_OFFSET = 0.013
        const val WORD_GAP_ERROR_OFFSET = 0.04
        const val CORRECTED_UNIT_MIN_RATIO = 0.76
        const val CORRECTED_UNIT_MAX_RATIO = 1.32
        const val MIN_SPEED_PROBE_UNIT_SAMPLES = 288.0
        const val MAX_SPEED_PROBE_UNIT_SAMPLES = DOT_CEIL_SAMPLES
    }
}
