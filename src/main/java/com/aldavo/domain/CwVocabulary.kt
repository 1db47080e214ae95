/*
 * Holds a vocabulary of Morse operating words and prosigns, checks candidate entries, finds
 * whole-word occurrences in text and re-spaces run-together text. One shared tokens regex drives
 * both matches and Spacing.format. Spacing.format walks each token, splits off dictionary terms
 * and any callsigns that Callsigns.fromReceived accepts, and puts a space between a dictionary
 * prosign and a token it touches. Spacing compares uppercased text against the dictionary, so
 * entries should already be uppercase, as normalize returns them.
 */
package com.aldavo.domain

import com.aldavo.dsp.Callsigns

object CwVocabulary {
    private const val LETTERS = "A-ZА-ЯЁ"
    /**
     * An entry is 1 to 12 letters or digits, or 2 to 8 letters inside angle brackets; the classes
     * are uppercase only, which is why normalize uppercases first.
     */
    private val entry = Regex("[${LETTERS}0-9]{1,12}|<[$LETTERS]{2,8}>")
    private val tokens = Regex("<[$LETTERS]+>|[${LETTERS}0-9]+(?:/[${LETTERS}0-9]+)*", RegexOption.IGNORE_CASE)

    val defaults: List<String> = listOf(
        "CQ", "DE", "DX", "QRZ", "QSL", "QTH", "QSO", "QRL", "QRM", "QRN", "QRQ", "QRS", "QRT", "QRU", "QRV", "QRX",
        "QSB", "QSK", "QSY", "QSP", "QTC", "QTR", "QRO", "QRP", "AGN", "ANT", "BK", "CFM", "CL", "CPY", "CUL",
        "ES", "FB", "GA", "GE", "GM", "HI", "HR", "HW", "K", "KN", "NR", "OM", "OP", "PSE", "RIG",
        "RST", "RX", "SK", "SRI", "TEST", "TNX", "TU", "TX", "UR", "VY", "WX", "YL", "73", "88",
        "<AR>", "<AS>", "<BT>", "<HH>", "<KN>", "<SK>", "<SOS>",
    )

    fun normalize(value: String): String? {
        val word = value.trim().uppercase()
        return word.takeIf(entry::matches)
    }

    /**
     * Keeps listed tokens whose neighbours are absent or not letters, digits, slashes or brackets.
     */
    fun matches(text: String, words: Set<String>): Sequence<MatchResult> = tokens.findAll(text).filter { match ->
        match.value.uppercase() in words &&
            boundary(text.getOrNull(match.range.first - 1)) &&
            boundary(text.getOrNull(match.range.last + 1))
    }

    private fun boundary(character: Char?): Boolean =
        character == null || !(character.isLetterOrDigit() || character in "/<>")

    class Spacing(private val dictionary: Set<String>) {
        // Sorting longest first inside each first-letter bucket makes termAt prefer the longest
        // term; prosigns are left out because only whole tokens match them.
        private val terms = dictionary
            .filterNot { it.startsWith('<') }
            .sortedByDescending { it.length }
            .groupBy { it.first() }

        fun format(text: String): String {
            if (dictionary.isEmpty()) {
                return text
            }
            val output = StringBuilder(text.length)
            var copied = 0
            var separatePrevious = false
            var separatePending = false
            for (token in tokens.findAll(text)) {
                output.append(text, copied, token.range.first)
                val source = token.value
                val value = source.uppercase()
                // separatePrevious carries this flag to the next token.
                if (value.startsWith('<') && value in dictionary) {
                    separatePending = true
                }
                // A space is added only when this token starts exactly where the previous one
                // ended, as in <AR>CQ, and one of the two is a dictionary prosign.
                if (copied > 0 && copied == token.range.first && (separatePending || separatePrevious)) {
                    output.append(' ')
                }
                var at = 0
                var segment = 0

                // Emits source[segment, position) as its own piece, space-separated from the previous one.
                fun separate(position: Int) {
                    if (position > segment) {
                        if (segment > 0) {
                            output.append(' ')
                        }
                        output.append(source, segment, position)
                        segment = position
                    }
                }

                // Example: for CQDX with CQ and DX listed, CQ is emitted, then at 2 DX is emitted
                // with a leading space, giving CQ DX; prosigns skip this loop.
                while (at < value.length && !value.startsWith('<')) {
                    val term = termAt(value, at)
                    // A callsign is tried only at the start of an unsplit piece.
                    val call = if (at == segment) callsignEnd(value, at, term) else null
                    if (call != null) {
                        separate(call)
                        at = call
                        continue
                    }
                    if (term == null) {
                        at++
                        continue
                    }
                    separate(at)
                    at += term.length
                    separate(at)
                }
                // Letters that no term matched are emitted here as the last piece.
                separate(source.length)
                separatePrevious = separatePending
                separatePending = false
                copied = token.range.last + 1
            }
            output.append(text, copied, text.length)
            return output.toString()
        }

        private fun termAt(value: String, at: Int): String? {
            for (term in terms[value[at]].orEmpty()) {
                if (value.startsWith(term, at)) {
                    return term
                }
            }
            return null
        }

        private fun callsignEnd(value: String, at: Int, term: String?): Int? {
            val longest = minOf(at + 24, value.length)
            if ((at until longest).none { value[it].isDigit() }) {
                return null
            }
            // If a lead such as CQ is followed by a rest that parses as a callsign, this returns
            // null so the lead is split off as a term first.
            if (term in callLeads && value.length - at <= 24 &&
                Callsigns.fromReceived(value.substring(at + term!!.length)) != null
            ) {
                return null
            }
            // The longest candidate is tried first, down to 3 characters, and an end counts only
            // at the token end or where a term begins.
            for (end in longest downTo at + 3) {
                if ((end == value.length || termAt(value, end) != null) && Callsigns.fromReceived(value.substring(at, end)) != null) {
                    return end
                }
            }
            return null
        }

        private companion object {
            val callLeads = setOf("CQ", "DE", "QRZ")
        }
    }
}
