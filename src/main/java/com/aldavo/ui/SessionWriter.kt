/*
 * Records one receive session: DSP Morse tokens and AI fragments become numbered segment rows and
 * callsign candidates, while bounded preview and display buffers are kept for the screen. Rows and
 * candidates are stored only after open succeeds and sets opened; before that, input still updates
 * the display and the callsign lists. Callers feed token or aiFragment, mark boundaries with
 * separator or nextTone, call flushIfNeeded periodically, and finish with complete. A display
 * clear moves previewFrom, so text and callsigns starting before that sample are hidden from
 * previews. Storage failures are reported through error, except cancellation, which propagates.
 */
package com.aldavo.ui

import com.aldavo.data.DecodedSegment
import com.aldavo.data.DetectedCallsign
import com.aldavo.data.RxDao
import com.aldavo.data.RxSession
import com.aldavo.domain.AiModel
import com.aldavo.domain.AudioFormatInfo
import com.aldavo.domain.CwVocabulary
import com.aldavo.domain.DecoderMode
import com.aldavo.dsp.Callsigns
import com.aldavo.dsp.DSP_RATE
import com.aldavo.dsp.MorseToken
import com.aldavo.rig.RfAxis
import java.util.UUID
import java.util.concurrent.CancellationException

internal class SessionWriter(
    private val dao: RxDao,
    format: AudioFormatInfo,
    rfHz: Long?,
    private val error: (String) -> Unit,
) {
    /**
     * Wall-clock start in milliseconds; every utc below is this plus a sample offset converted to
     * milliseconds, so sample 0 is taken as construction time.
     */
    private val start = System.currentTimeMillis()
    private val session = RxSession(
        UUID.randomUUID().toString(),
        start,
        source = format.source.title,
        route = format.route,
        rate = format.rate,
        channels = format.channels,
        rfHz = rfHz,
    )

    /**
     * Signal and revision are filled together only when a tone could be mapped through an RF axis;
     * otherwise both are null.
     */
    data class Frequency(val vfo: Long?, val signal: Long?, val tone: Int?, val revision: Long?)

    /**
     * Collects letters, digits and '/' into one word; any other character ends the word and turns
     * it into callsigns.
     */
    private inner class ReceivedWord {
        private val word = StringBuilder()
        var updatedAt = 0L
        // Set once the word would pass 96 characters; such a word yields no calls until cleared.
        private var overflow = false

        fun clear() {
            word.clear()
            overflow = false
        }

        fun calls(): List<String> = if (overflow || word.isEmpty()) {
            emptyList()
        } else {
            // The vocabulary formats the raw word before matching, and matches that fromReceived
            // rejects are dropped.
            Callsigns.matches(vocabulary.format(word.toString())).mapNotNull { Callsigns.fromReceived(it.value) }
        }

        fun finish(utc: Long) {
            // Removing and re-adding moves a repeated call to the end of the insertion-ordered
            // set; a 13th distinct call evicts the oldest.
            for (call in calls()) {
                stream.calls.remove(call)
                stream.calls += call
                if (stream.calls.size > 12) stream.calls.remove(stream.calls.first())
                // Callsigns heard before open still appear on screen but never become stored
                // candidates.
                if (opened) candidates += DetectedCallsign(session.id, call, utc)
            }
            clear()
        }

        fun feed(text: String, sample: Long, utc: Long) {
            for (char in text) if (char.isLetterOrDigit() || char == '/') {
                if (word.length < 96) word.append(char) else overflow = true
                updatedAt = sample
            } else finish(utc)
        }
    }

    /**
     * Part counts segments between separators; lastUtc and lastSample hold the latest input
     * position, used to time separators and word endings.
     */
    private inner class Stream {
        var part = 0
        var lastUtc = 0L
        var lastSample = 0L
        var hasSegmentText = false
        val display = StringBuilder()
        val calls = LinkedHashSet<String>()
        val word = ReceivedWord()
    }

    private val stream = Stream()
    var vocabulary = CwVocabulary.Spacing(emptySet())
    private val splitWord = ReceivedWord()
    private var lastSplit: AiFragment? = null
    private val dspText = StringBuilder()
    private val aiTexts = linkedMapOf<AiModel, StringBuilder>()
    private val lastAiPreview = linkedMapOf<AiModel, AiFragment>()
    private var previewFrom = 0L
    private var displayRevision = 0L
    var comparisonExcerpt: RxDecoderTexts? = null
    var origin = DecoderOrigin.DSP
        private set
    private var sequence = 0L
    private var opened = false
    private val rows = ArrayList<DecodedSegment>()
    private val candidates = ArrayList<DetectedCallsign>()
    private val preview = StringBuilder()
    private var lastWrite = System.nanoTime()
    private var frequency: Frequency? = null
    var storedFrequency: Frequency? = null
    var frequencyAt = 0L

    fun getId(): String? = if (opened) session.id else null
    val displayText: String get() = stream.display.toString()
    val dspDiagnostic: String get() = dspText.toString()
    val aiDiagnostics: Map<AiModel, String> get() = aiTexts.mapValues { it.value.toString() }

    /**
     * AI mode checks the main word, BOTH checks the split word, other modes show only finished
     * calls.
     */
    fun visibleCandidates(sample: Long, mode: DecoderMode, stopped: Boolean): List<String> {
        // A word still being received only counts once it has been quiet for a second (12000 samples).
        val live = when (mode) {
            DecoderMode.AI -> stream.word
            DecoderMode.BOTH -> splitWord
            else -> null
        }?.takeIf { stopped || sample - it.updatedAt >= DSP_RATE }
        val pending = live?.calls().orEmpty()
        // Pending calls move to the end, e.g. finished [A, B] with pending [B, C] gives [A, B, C],
        // then the last 12 are kept.
        return (stream.calls.filterNot { it in pending } + pending).takeLast(12)
    }

    fun observeSplitCall(fragment: AiFragment, sample: Long) {
        if (fragment.start < previewFrom) return
        // Samples run at 12 kHz.
        val utc = start + fragment.end * 1000 / DSP_RATE
        val previous = lastSplit
        // A change of tone or revision ends the current word first, so fragments from different
        // signals are not joined into one callsign.
        if (previous != null && (previous.tone != fragment.tone || previous.revision != fragment.revision)) splitWord.finish(utc)
        splitWord.feed(fragment.text, sample, utc)
        lastSplit = fragment
    }

    fun noteFrequency(vfo: Long?, tone: Int?, axis: RfAxis?) {
        val previous = frequency
        // With no tone, an unchanged vfo and axis revision means nothing new.
        if (tone == null && previous != null && previous.vfo == vfo && previous.revision == axis?.revision) return
        val signal = tone?.let { axis?.toRf(it.toDouble()) }
        val value = Frequency(vfo, signal, tone, if (signal != null) axis?.revision else null)
        if (value == previous) return
        frequency = value
        // Only updated when the value really changes, so flush stores the time of the last change.
        frequencyAt = System.currentTimeMillis()
    }

    /**
     * Resets only preview state; stored rows, candidates and sequence are untouched, and later
     * input starting before sample is ignored for previews.
     */
    fun clearDisplayIfRequested(revision: Long, sample: Long) {
        if (displayRevision == revision) return
        displayRevision = revision
        clearDisplay()
        dspText.clear()
        aiTexts.clear()
        lastAiPreview.clear()
        stream.calls.clear()
        stream.word.clear()
        splitWord.clear()
        lastSplit = null
        previewFrom = sample
        comparisonExcerpt = null
    }

    fun showExcerpt(decision: AutoDecodePolicy.Decision) {
        val excerpt = decision.excerpt ?: return
        // The excerpt is dropped if any of its DSP tokens or AI fragments began before the last
        // clear.
        if (decision.dsp.any { it.token.sample < previewFrom } || decision.ai.any { it.start < previewFrom }) return
        comparisonExcerpt = excerpt
    }

    fun dspToken(token: MorseToken) {
        if (token.sample >= previewFrom) appendPreview(dspText, token.text)
    }

    fun aiPreview(id: AiModel, fragment: AiFragment) {
        if (fragment.start < previewFrom) return
        val text = aiTexts.getOrPut(id) { StringBuilder() }
        val previous = lastAiPreview[id]
        // Between fragments of different revision or tone, a space is added only when both sides
        // are non-whitespace, so words stay apart without doubling spaces.
        if (previous != null && !(previous.revision == fragment.revision && previous.tone == fragment.tone)) {
            val endsWord = text.lastOrNull()?.isWhitespace() == false
            val startsWord = fragment.text.firstOrNull()?.isWhitespace() == false
            if (endsWord && startsWord) appendPreview(text, " ")
        }
        appendPreview(text, fragment.text)
        lastAiPreview[id] = fragment
    }

    private fun appendPreview(buffer: StringBuilder, text: String) {
        buffer.append(text)
        // Keeps the newest 4000 characters, e.g. length 4010 removes the first 10.
        if (buffer.length > 4000) buffer.delete(0, buffer.length - 4000)
    }

    fun token(token: MorseToken, tone: Int?, bandwidth: Int, wpm: Int?) {
        origin = DecoderOrigin.DSP
        val utc = start + token.sample * 1000 / DSP_RATE
        stream.lastUtc = utc
        stream.lastSample = token.sample
        if (token.sample >= previewFrom) stream.word.feed(token.text, token.sample, utc)
        // Sequence advances only for stored rows, shared by both engines.
        if (opened) rows += DecodedSegment(session.id, sequence++, stream.part, token.text, token.code, utc, token.sample, tone, bandwidth, wpm)
        appendDisplay(token.text, token.sample)
    }

    /**
     * ReceivedAt becomes the word's updatedAt sample, which the quiet check in visibleCandidates
     * compares against.
     */
    fun aiFragment(fragment: AiFragment, receivedAt: Long = fragment.end) {
        origin = DecoderOrigin.AI
        val utc = start + fragment.end * 1000 / DSP_RATE
        stream.lastUtc = utc
        stream.lastSample = fragment.end
        // The row is stored even when the fragment started before the last clear; only previews
        // use previewFrom.
        if (opened) rows += DecodedSegment(
            session.id, sequence++, stream.part, fragment.text, "", utc, fragment.end, fragment.tone,
            100, null, engine = "AI", startSample = fragment.start, revision = fragment.revision,
        )
        if (fragment.start >= previewFrom) stream.word.feed(fragment.text, receivedAt, utc)
        appendDisplay(fragment.text, fragment.start)
    }

    private fun appendDisplay(text: String, sample: Long) {
        stream.hasSegmentText = stream.hasSegmentText || text.isNotBlank()
        // Preview stops growing once it reaches 150 characters, the last append may overshoot, and
        // clears never empty it; it is sent with every append.
        if (preview.length < 150) preview.append(text)
        if (sample < previewFrom) return
        stream.display.append(text)
        if (stream.display.length > 8000) stream.display.delete(0, stream.display.length - 8000)
    }

    private fun clearDisplay() {
        stream.display.clear()
    }

    fun separator() {
        finishWord()
        splitWord.finish(stream.lastUtc)
        lastSplit = null
        // A newline row is written only if the segment had non-blank text, tagged with the engine
        // of the latest input.
        if (opened && stream.hasSegmentText) rows += DecodedSegment(
            session.id, sequence++, stream.part, "\n", "", stream.lastUtc, stream.lastSample, null, 0, null, engine = origin.name,
        )
        if (stream.display.isNotEmpty() && stream.display.last() != '\n') stream.display.append('\n')
        stream.part++
        stream.hasSegmentText = false
    }

    /**
     * Keeping the transcript adds a space so the next tone's DSP text does not run into the
     * previous text; otherwise display and DSP text are cleared. AI texts are kept either way.
     */
    fun nextTone(keepTranscript: Boolean) {
        separator()
        comparisonExcerpt = null
        stream.calls.clear()
        if (keepTranscript) {
            if (dspText.isNotEmpty() && !dspText.last().isWhitespace()) appendPreview(dspText, " ")
        } else {
            clearDisplay()
            dspText.clear()
        }
        splitWord.clear()
        lastSplit = null
    }

    suspend fun flushIfNeeded(now: Long) {
        // 750_000_000 ns is 750 ms since the last flush; 180 buffered rows also force a write.
        if (now - lastWrite > 750_000_000L || rows.size >= 180) flush()
    }

    suspend fun complete(reason: String?) {
        // Pending words are finished first so their callsigns join candidates before the final
        // flush.
        finishWord()
        splitWord.finish(stream.lastUtc)
        flush()
        if (opened) attempt { dao.end(session.id, System.currentTimeMillis(), reason) }
    }

    private fun finishWord() {
        stream.word.finish(stream.lastUtc)
    }

    private suspend fun flush() {
        // The timer restarts even if the writes below fail.
        lastWrite = System.nanoTime()
        // StoredFrequency is set only after the write returns, so a failed frequency write is
        // tried again next flush.
        frequency?.takeIf { opened && it != storedFrequency }?.let { value ->
            attempt {
                dao.frequency(session.id, value.vfo, value.signal, value.tone, if (value.signal != null) "Calibrated" else "AF", value.revision, frequencyAt)
                storedFrequency = value
            }
        }
        if (!opened || (rows.isEmpty() && candidates.isEmpty())) return
        // Cleared only after the write returns, so a failed write is retried on the next flush.
        attempt {
            dao.append(session.id, rows, candidates, preview.toString().trim())
            rows.clear()
            candidates.clear()
        }
    }

    /**
     * Opened becomes true only if start returns normally; after a failure nothing is stored for
     * this session.
     */
    suspend fun open() = attempt {
        dao.start(session)
        opened = true
    }

    private suspend fun attempt(action: suspend () -> Unit) {
        try {
            action()
        } catch (failure: Exception) {
            // Cancellation is rethrown so coroutine cancellation is not swallowed as a storage
            // error.
            if (failure is CancellationException) throw failure
            error("Не удалось записать историю RX.")
        }
    }
}
