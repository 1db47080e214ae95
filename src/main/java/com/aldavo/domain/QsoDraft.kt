package com.aldavo.domain

/** Черновик текущей радиолюбительской связи. */
data class QsoDraft(
    val callsign: String = "",
    val lastRx: String = "",
    val rfHz: Long? = null,
    val rstRx: String = "",
    val rstTx: String = "",
    val values: Map<String, String> = emptyMap(),
    val id: String = "",
    val myCall: String = "",
    val started: Long = 0,
    val updated: Long = 0,
    val rxSessionId: String? = null,
    val vfoHz: Long? = null,
    val toneHz: Int? = null,
    val mode: String? = null,
    val mapping: String = "",
    val calibration: Long? = null,
    val profile: String = "Standard",
    val stage: Stage = Stage.Exchange,
    val status: QsoStatus = QsoStatus.InProgress,
)
