/*
 * Merges per-frame logits from overlapping inference windows into one running score per absolute
 * frame, then decodes those scores greedily into text. add folds ramp-weighted log-probabilities
 * into rows. commit decodes the row buffer into spans, returns the settled prefix, drops the
 * retired rows and advances committedEnd. frozenEnd marks the point after which later windows stop
 * changing scores, and windowStart derives the next window's first frame from it, so each commit
 * should receive the start that windowStart returned.
 */
package com.aldavo.ui

import kotlin.math.exp
import kotlin.math.ln

/**
 * Incremental CTC posterior that overlap-joins logits from successive windows.
 * Symbols are committed only once they end before the frozen region; the
 * remaining tail is exposed as provisional text.
 */
internal class DeepCwPosterior {
    /**
     * Index 0 is absolute frame committedEnd; retired frames are removed from the front.
     */
    private val rows = ArrayList<Row>()

    /** frozenEnd and committedEnd are absolute frame indices. */
    private var frozenEnd = 0
    private var committedEnd = 0
    /**
     * Length of the trailing run of non-space frames retired without a symbol, counted into a
     * blank run that opens a later buffer.
     */
    private var blankFrames = 0
    /**
     * Stays -1 until a symbol is committed or a space frame is retired.
     */
    private var previousSymbol = -1
    private var hasText = false

    /** Absolute frame range committed by the latest inference. */
    var committedRange: IntRange? = null
        private set

    /** Uncommitted symbols of the latest inference. */
    var provisional: String = ""
        private set

    /** Window start that preserves the model's full left context. */
    fun windowStart(outputSamples: Long): Int {
        // Earliest frame whose samples the ring buffer still holds, rounded up: 40000 samples
        // gives (1600 + 95) / 96 = 17.
        val generated = ((outputSamples - MAX_WINDOW + DEEPCW_HOP - 1) / DEEPCW_HOP)
            .toInt().coerceAtLeast(0)
        return maxOf(frozenEnd - LEFT_CONTEXT, generated)
    }

    fun commit(start: Int, logits: Array<FloatArray>, final: Boolean): String? {
        committedRange = null
        provisional = ""

        add(start, logits, final)
        if (rows.isEmpty()) return null

        val raw = IntArray(rows.size) { index ->
            val row = rows[index]
            // Rows that no window has written decode as blank.
            if (row.weight == 0f) BLANK else row.scores.indices.maxBy { row.scores[it] }
        }
        val spans = spans(raw)
        // Measured from rows[0]; a final call lets every frame settle.
        val safeEnd = if (final) Int.MAX_VALUE else frozenEnd - committedEnd

        // Commit up to the last visible symbol that ends before the frozen region.
        val commitSpans = spans.indexOfLast { it.index != SPACE && it.last + 1 < safeEnd }
        if (commitSpans >= 0) {
            val firstVisible = spans.first { it.index != SPACE }.first
            committedRange = (committedEnd + firstVisible)..(committedEnd + spans[commitSpans].last)
        }
        // Spaces are trimmed at both ends; inner ones stay.
        provisional = spans.drop(commitSpans + 1)
            .joinToString("") { SYMBOLS[it.index].toString() }
            .trim()

        val symbols = if (commitSpans >= 0) spans.subList(0, commitSpans + 1) else emptyList()
        val text = if (commitSpans >= 0) buildString {
            // A space carried over from the last commit is emitted before the first symbol, but
            // never at the very start of all text.
            var pendingSpace = previousSymbol == SPACE
            for (span in symbols) {
                if (span.index == SPACE) pendingSpace = true else {
                    if (pendingSpace && (hasText || isNotEmpty())) append(' ')
                    append(SYMBOLS[span.index])
                    pendingSpace = false
                }
            }
        } else null

        var commitEnd = if (symbols.isEmpty()) 0 else symbols.last().last + 1
        if (text != null) {
            hasText = true
            previousSymbol = symbols.last().index
            blankFrames = 0
        }

        val nextSymbol = spans.drop(symbols.size).firstOrNull { it.index != SPACE }?.first
            ?: Int.MAX_VALUE
        // Retiring stops one frame short of the next visible symbol, or of safeEnd if that comes
        // first.
        val trivialEnd = minOf(if (final) rows.size else safeEnd, nextSymbol) - 1
        // Frames before the next visible symbol are retired as well: a space
        // resets the blank run, anything else extends it.
        while (commitEnd < trivialEnd) {
            if (raw[commitEnd] == SPACE) {
                previousSymbol = SPACE
                blankFrames = 0
            } else {
                blankFrames += 1
            }
            commitEnd += 1
        }
        rows.subList(0, commitEnd).clear()
        committedEnd += commitEnd
        return text
    }

    private fun add(start: Int, logits: Array<FloatArray>, final: Boolean) {
        val end = start + logits.size
        // Grow the row buffer to cover every frame of this window.
        while (committedEnd + rows.size < end) rows.add(Row())

        // Normalises the caller's arrays in place, so logits is changed after this call.
        logits.forEach { logSoftmax(it) }
        val local = FloatArray(CLASSES)
        // Frozen frames are skipped, so their scores no longer change.
        for (i in maxOf(0, frozenEnd - start) until logits.size) {
            for (k in local.indices) {
                local[k] = if (k == BLANK) {
                    logits[i][k]
                } else {
                    // Non-blank classes take their best score over the frame and its two
                    // neighbours, widening each symbol peak by one frame on either side.
                    maxOf(
                        logits[maxOf(0, i - 1)][k],
                        logits[i][k],
                        logits[minOf(logits.lastIndex, i + 1)][k]
                    )
                }
            }
            logSoftmax(local)
            // Smoothstep weight reaches full value 67 frames from the left edge and 34 frames from
            // the right; at i = 10 the left ramp is 0.15² × 2.7 ≈ 0.061. A window starting at
            // frame 0, or the final window, keeps full weight at that edge.
            val left = if (start == 0) 1.0 else ramp(i * 0.015)
            val right = if (final) 1.0 else ramp((logits.lastIndex - i) * 0.030)
            // The 1e-3 floor keeps each written row's weight above zero, so it no longer decodes
            // as blank.
            val weight = maxOf(1e-3, left * right).toFloat()
            val row = rows[start + i - committedEnd]
            row.weight += weight
            for (k in local.indices) row.scores[k] += local[k] * weight
        }
        // Non-final windows freeze all but their last FREEZE_GUARD frames, and frozenEnd never
        // moves back.
        frozenEnd = if (final) committedEnd + rows.size else maxOf(frozenEnd, end - FREEZE_GUARD)
    }

    private fun spans(raw: IntArray): List<Span> {
        val decoded = raw.copyOf()
        var previous = previousSymbol
        var i = 0
        while (i < decoded.size) {
            if (decoded[i] != BLANK) {
                previous = decoded[i]
                i += 1
                continue
            }
            val first = i
            while (i < decoded.size && decoded[i] == BLANK) i += 1
            // Only a run at the buffer's start continues the blanks retired earlier.
            val carriedBlanks = if (first == 0) blankFrames else 0
            // A blank run this long becomes a word space only between two symbols, never after a
            // space or at the buffer's end.
            if (carriedBlanks + i - first >= WORD_BOUNDARY &&
                previous >= 0 && previous != SPACE && i < decoded.size && decoded[i] != SPACE
            ) decoded.fill(SPACE, first, i)
        }
        val spans = ArrayList<Span>()
        // Starting from BLANK lets the first symbol open a span; a blank between equal symbols
        // splits them into two spans.
        previous = BLANK
        for (frame in decoded.indices) {
            val c = decoded[frame]
            if (c != BLANK) {
                if (c == previous) spans.last().last = frame else spans.add(Span(c, frame))
            }
            previous = c
        }
        return spans
    }

    private fun ramp(t: Double): Double {
        val x = t.coerceIn(0.0, 1.0)
        // Smoothstep: 0 at 0, 1 at 1, with zero slope at both ends.
        return x * x * (3 - 2 * x)
    }

    private fun logSoftmax(values: FloatArray) {
        // Subtracting the max before exp keeps it from overflowing.
        val max = values.max()
        var sum = 0.0f
        for (value in values) sum += exp((value - max).toDouble()).toFloat()
        val log = ln(sum) + max
        for (i in values.indices) values[i] -= log
    }

    private class Row {
        var weight = 0f
        val scores = FloatArray(CLASSES)
    }

    /**
     * first and last are inclusive frame indices into rows.
     */
    private data class Span(val index: Int, val first: Int, var last: Int = first)

    private companion object {
        /**
         * SYMBOLS has 41 characters, so SPACE maps to its closing space and BLANK has no
         * character; CLASSES counts both.
         */
        const val BLANK = 41
        const val CLASSES = 42
        const val SPACE = 40
        const val FREEZE_GUARD = 67
        const val WORD_BOUNDARY = 67
        const val LEFT_CONTEXT = 133
        const val SYMBOLS = ",./0123456789?ABCDEFGHIJKLMNOPQRSTUVWXYZ "
    }
}
