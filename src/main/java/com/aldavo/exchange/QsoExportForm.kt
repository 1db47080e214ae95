/*
 * Holds the QSO export fields exactly as the user typed them, checks them, and builds an exchange
 * request from a completed draft. startedAt and frequencyHz parse the text and return null for any
 * value that QsoExchange rejects. errors() relies on those parsed values. request() refuses to run
 * unless the draft is completed and the field checks pass.
 */
package com.aldavo.exchange

import com.aldavo.domain.QsoDraft
import com.aldavo.domain.QsoStatus
import java.io.Serializable
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

data class QsoExportForm(
    val callsign: String,
    val stationCallsign: String,
    val date: String,
    val time: String,
    val frequency: String,
    val rstSent: String,
    val rstReceived: String,
    val name: String,
    val qth: String,
    val notes: String = ""
) : Serializable {
    /**
     * The date and time are read as ISO text and taken as UTC. A parse failure, or a result that
     * validTime rejects, gives null.
     */
    val startedAt: Long? get() = runCatching {
        LocalDate.parse(date.trim()).atTime(LocalTime.parse(time.trim())).toInstant(ZoneOffset.UTC).toEpochMilli()
    }.getOrNull()?.takeIf(QsoExchange::validTime)

    /**
     * Only whole numbers of hertz parse, so decimal text gives null.
     */
    val frequencyHz: Long? get() = frequency.trim().toLongOrNull()?.takeIf(QsoExchange::validFrequency)

    /**
     * Blank optional fields pass the checks. A blank date or time always fails to parse, so it
     * always adds the "time" key.
     */
    fun errors(): Map<String, String> = buildMap {
        if (QsoExchange.callsign(callsign) == null) put("call", "Укажите позывной корреспондента")
        if (stationCallsign.isNotBlank() && QsoExchange.callsign(stationCallsign) == null) put("station", "Проверьте свой позывной")
        if (startedAt == null) put("time", "Проверьте дату и время UTC")
        if (frequency.isNotBlank() && frequencyHz == null) put("frequency", "Укажите частоту в Гц")
        if (rstSent.isNotBlank() && !QsoExchange.validRst(rstSent.trim())) put("sent", "Три цифры RST, например 599")
        if (rstReceived.isNotBlank() && !QsoExchange.validRst(rstReceived.trim())) put("received", "Три цифры RST, например 599")
        if (!QsoExchange.validText(name, 100)) put("name", "До 100 знаков в одной строке")
        if (!QsoExchange.validText(qth, 160)) put("qth", "До 160 знаков в одной строке")
        if (!QsoExchange.validText(notes, 500, true)) put("notes", "До 500 знаков")
    }

    /**
     * The time origin is SessionStart only when the parsed time equals the seed's parsed time
     * exactly. Optional text fields that are blank become null.
     */
    fun request(draft: QsoDraft, seed: QsoExportSeed, attempt: String, now: Long): QsoExchangeRequest {
        require(draft.status == QsoStatus.Completed && errors().isEmpty())
        val epoch = requireNotNull(startedAt)
        return QsoExchange.decode(QsoExchange.encode(QsoExchangeRequest(
            draft.id, attempt, now, requireNotNull(QsoExchange.callsign(callsign)),
            QsoExchange.callsign(stationCallsign), epoch,
            if (seed.form.startedAt == epoch) TimeOrigin.SessionStart else TimeOrigin.Manual,
            frequencyHz, seed.originFor(this), rstSent.trim().nonblank(), rstReceived.trim().nonblank(),
            name.trim().nonblank(), qth.trim().nonblank(), notes.trim().nonblank()
        )))
    }
}

/**
 * Formats times on a 24-hour clock, the same way in every locale.
 */
internal val utcTime: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT)

/**
 * Returns the trimmed text, or null if the text is empty or only whitespace.
 */
internal fun String.nonblank(): String? = trim().takeIf { it.isNotEmpty() }
