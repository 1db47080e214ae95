/*
 * Builds a one-record ADIF file from a QsoExchangeRequest. It writes a title line, the ADIF_VER
 * and PROGRAMID header fields and <EOH>, then one line of data fields closed by <EOR>. Each field
 * is written as <KEY:length>value, and fields whose value is null are dropped. write and
 * changesText both go through ascii, so the check for altered text matches exactly what the writer
 * outputs.
 */
package com.aldavo.exchange

import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Writes one request as an ASCII .adi file. Cyrillic is transliterated and any other character
 * outside printable ASCII becomes '?'; line breaks survive only in NOTES.
 */
object QsoAdif {
    /**
     * The UTC zone is needed because an Instant cannot be formatted with date fields without a
     * zone. Example: epoch 0 gives 19700101 and 000000.
     */
    private val date = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.ROOT).withZone(ZoneOffset.UTC)
    private val time = DateTimeFormatter.ofPattern("HHmmss", Locale.ROOT).withZone(ZoneOffset.UTC)
    /**
     * CYRILLIC and latin align by index, 33 entries each. ъ and ь map to empty strings, so they
     * disappear, and "щ" becomes "shch".
     */
    private const val CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя"
    private val latin = listOf("a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p",
        "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya")

    fun write(request: QsoExchangeRequest): ByteArray {
        val started = Instant.ofEpochMilli(request.startedAtUtc)
        // FREQ is in MHz. Example: 7030000 Hz becomes 7.030000, then 7.03; 14000000 gives "14"
        // because toPlainString avoids the exponent form.
        val fields = listOf(
            "CALL" to request.callsign,
            "QSO_DATE" to date.format(started),
            "TIME_ON" to time.format(started),
            "MODE" to "CW",
            "FREQ" to request.frequencyHz?.let { BigDecimal.valueOf(it).movePointLeft(6).stripTrailingZeros().toPlainString() },
            "BAND" to QsoExchange.band(request.frequencyHz),
            "STATION_CALLSIGN" to request.stationCallsign,
            "RST_SENT" to request.rstSent,
            "RST_RCVD" to request.rstReceived,
            "NAME" to request.name?.let { ascii(it, false) },
            "QTH" to request.qth?.let { ascii(it, false) },
            "NOTES" to request.notes?.let { ascii(it, true) },
            QsoExchange.ADIF_ID to request.sourceQsoId,
            QsoExchange.ADIF_ORIGIN to request.frequencyOrigin?.name,
        )
        // The length is the value's character count. Example: CALL "R1ABC" becomes <CALL:5>R1ABC.
        val body = fields.mapNotNull { (key, value) -> value?.let { "<$key:${it.length}>$it" } }
        // ADIF lines end in CR LF, and the text is encoded as US-ASCII bytes.
        return ("${QsoExchange.SOURCE} ADIF export\r\n" + field("ADIF_VER", "3.1.4") + field("PROGRAMID", QsoExchange.SOURCE) +
            "<EOH>\r\n" + body.joinToString(" ") + " <EOR>\r\n").toByteArray(Charsets.US_ASCII)
    }

    /**
     * True when writing the form's free text to .adi would transliterate or replace a character.
     */
    fun changesText(form: QsoExportForm): Boolean =
        ascii(form.name, false) != form.name || ascii(form.qth, false) != form.qth || ascii(form.notes, true) != form.notes

    /**
     * The trailing space separates header fields from one another.
     */
    private fun field(key: String, value: String) = "<$key:${value.length}>$value "

    private fun ascii(text: String, multiline: Boolean): String = buildString {
        for (char in text) {
            // Letters are matched in lower case, and the case is then restored on the first letter
            // only. Example: "Ж" becomes "Zh" and "Щ" becomes "Shch".
            val index = CYRILLIC.indexOf(char.lowercaseChar())
            when {
                index >= 0 -> latin[index].let { append(if (char.isUpperCase()) it.replaceFirstChar(Char::uppercaseChar) else it) }
                // Printable ASCII 32..126 passes through unchanged. CR and LF pass only when
                // multiline is set, which is for NOTES. A tab or any other character becomes '?'.
                char.code in 32..126 || multiline && (char == '\r' || char == '\n') -> append(char)
                else -> append('?')
            }
        }
    }
}
