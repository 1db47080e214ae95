/*
 * Sealed set of transmission states, so a when expression over them must cover idle, prepared,
 * transmitting, stopping, stopped, finished and fault.
 */
package com.aldavo.integration.radio

sealed interface TxState {
    data object Idle : TxState
    data class Prepared(val text: String, val durationMs: Long) : TxState
    data class Transmitting(
        val character: Int,
        val total: Int,
        val elapsedMs: Long,
        val durationMs: Long,
        val completed: Int = 0,
    ) : TxState
    data object Stopping : TxState
    data object Stopped : TxState
    data class Finished(val result: TxReport) : TxState
    data class Fault(val message: String) : TxState
}
