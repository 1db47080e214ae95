/*
 * Records the outcome of one exchange attempt for a source QSO, with an optional target id.
 */
package com.aldavo.exchange

data class QsoExchangeResult(
    val sourceQsoId: String,
    val attemptId: String,
    val outcome: ExchangeOutcome,
    val targetQsoId: Long? = null,
    val deleted: Boolean = false
)
