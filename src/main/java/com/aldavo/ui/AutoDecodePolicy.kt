/*
 * Buffers DSP tokens and AI fragments by sample position and, once per window, chooses which
 * decoder's text is published for that stretch. take cuts the window at the end of an AI fragment
 * near the nominal end when one exists. It returns both sides' pieces, drops them from the queues
 * and scores each text with estimate, where lower is better. reset discards everything after a
 * tone change, and observe ignores pieces at or before the last cut.
 */
package com.aldavo.ui

internal class AutoDecodePolicy {
    data class Decision(val origin: DecoderOrigin, val dsp: List<DspFragment>, val ai: List<AiFragment>, val excerpt: RxDecoderTexts?)

    private val dsp = ArrayDeque<DspFragment>()
    private val ai = ArrayDeque<AiFragment>()
    private var through = -1L
    private var next = WINDOW - 1
    var estimates: Pair<Int, Int>? = null
        private set

    fun observe(piece: DspFragment) { if (piece.token.sample > through) dsp.addLast(piece) }
    fun observe(piece: AiFragment) { if (piece.start > through) ai.addLast(piece) }

    fun take(now: Long, available: Boolean, force: Boolean = false): Decision? {
        // Without force, the first decision waits until sample 113999, because next starts at
        // 71999 and WAIT adds 42000.
        if (!force && now < next + WAIT) return null
        val boundary = ai.lastOrNull { it.end in (next - TAIL)..next }?.end
        val end = if (force) now else boundary ?: next
        val dspPieces = dsp.filter { it.token.sample <= end }
        val aiPieces = ai.filter { it.end <= end }
        dsp.removeAll { it.token.sample <= end }
        ai.removeAll { it.end <= end }
        // AI fragments that started inside the cut but end after it are dropped as well.
        while (ai.firstOrNull()?.let { it.start <= end } == true) ai.removeFirst()
        through = end
        next = through + WINDOW
        val baseText = dspPieces.joinToString("") { it.token.text }
        val modelText = aiPieces.joinToString("") { it.text }
        val chars = modelText.count { it.isLetterOrDigit() }
        val dspScore = estimate(baseText)
        val aiScore = estimate(modelText)
        estimates = if (available) dspScore to aiScore else null
        // AI wins only when available, when the cut is forced or falls on an AI boundary, when the
        // model text has at least 8 letters or digits, and when its score is at least 20 below
        // DSP's.
        val origin = if (available && (force || boundary != null) && chars >= 8 && aiScore + 20 <= dspScore) {
            DecoderOrigin.AI
        } else {
            DecoderOrigin.DSP
        }
        return Decision(
            origin = origin,
            dsp = dspPieces,
            ai = aiPieces,
            excerpt = if (available && modelText.isNotBlank()) RxDecoderTexts(baseText.trim(), modelText.trim()) else null,
        )
    }

    fun reset(at: Long) {
        dsp.clear()
        ai.clear()
        through = at - 1
        next = through + WINDOW
        estimates = null
    }

    private fun estimate(text: String): Int {
        val alnum = text.count { it.isLetterOrDigit() }
        val unclear = text.count { it == '\uFFFD' || it == '?' }
        val gaps = text.split(' ').count { it.length == 1 && it[0].isLetterOrDigit() }
        val missing = (8 - alnum).coerceAtLeast(0)
        // Example: "CQ DE K" has 5 alphanumerics, one lone-letter word and 3 missing, so the score
        // is (55 + 240) / 8 = 36.
        return (unclear * 100 + gaps * 55 + missing * 80) / (alnum + unclear + missing).coerceAtLeast(1)
    }

    private companion object {
        const val WINDOW = 72000L
        const val TAIL = 21600L
        const val WAIT = 42000L
    }
}
