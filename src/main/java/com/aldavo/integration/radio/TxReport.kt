/*
 * Result of one transmit attempt: its outcome, a completed-of-total count and optional detail.
 */
package com.aldavo.integration.radio

data class TxReport(
    val attemptId: String,
    val outcome: TxOutcome,
    val completed: Int,
    val total: Int,
    val detail: String?,
)
