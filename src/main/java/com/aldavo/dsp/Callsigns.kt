/*
 * Recognizes amateur-radio callsigns in text: matches finds slash-joined uppercase tokens,
 * fromReceived maps each character through MorseAlphabet.latinEquivalent, and isCandidate checks
 * the result's prefix/base/suffix layout.
 */
package com.aldavo.dsp

/** Deterministic amateur-radio callsign candidates; no country/license validation. */
object Callsigns {
    private val token = Regex("[A-ZА-ЯЁ0-9]+(?:/[A-ZА-ЯЁ0-9]+)*")
    private val base = Regex("([A-Z0-9]{1,4})[0-9][A-Z]{1,5}")
    private val prefix = Regex("(?=[A-Z0-9]{1,4}$)(?=.*[A-Z])[A-Z0-9]+")
    private val suffix = setOf("P", "M", "MM", "AM", "QRP", "QRPP", "A", "B", "LH")
    private val exclusions = setOf("CQ", "RST", "QTH", "TNX", "5NN", "5NNTU", "73", "88")
    fun isCandidate(value: String): Boolean {
        val parts = value.split('/')
        if (parts.size !in 1..3 || parts.any { it.isEmpty() }) return false
        return parts.indices.any { index ->
            if (index > 1 || parts.size - index > 2) return@any false
            val match = base.matchEntire(parts[index]) ?: return@any false
            parts[index] !in exclusions &&
                match.groupValues[1].any { it in 'A'..'Z' } &&
                parts.take(index).all(prefix::matches) &&
                parts.drop(index + 1).all { it in suffix || it.length == 1 && it[0] in '0'..'9' }
        }
    }
    fun fromReceived(value: String): String? = buildString(value.length) {
        value.forEach { append(MorseAlphabet.latinEquivalent(it)) }
    }.takeIf(::isCandidate)
    /**
     * With includeTrailing false, a token ending on the text's last character is dropped; a token
     * directly next to an extra '/', as in "/K1ABC", is rejected.
     */
    fun matches(text: String, includeTrailing: Boolean = true): List<MatchResult> = token.findAll(text).filter { match ->
        (includeTrailing || match.range.last < text.lastIndex) &&
            text.getOrNull(match.range.first - 1) != '/' &&
            text.getOrNull(match.range.last + 1) != '/' &&
            fromReceived(match.value) != null
    }.toList()
}
