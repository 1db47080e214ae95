package com.aldavo.exchange

/**
 * One QSO offered to the logging app; the nullable fields are left out of the wire form.
 */
data class QsoExchangeRequest(
    val sourceQsoId: String,
    val attemptId: String,
    val createdAtUtc: Long,
    val callsign: String,
    val stationCallsign: String?,
    val startedAtUtc: Long,
    val timeOrigin: TimeOrigin,
    val frequencyHz: Long?,
    val frequencyOrigin: FrequencyOrigin?,
    val rstSent: String?,
    val rstReceived: String?,
    val name: String?,
    val qth: String?,
    val notes: String?
)
