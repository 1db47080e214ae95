/*
 * Sends a CW keying plan over the key line of a Cp210xPort and, even when cancelled, ends by
 * releasing the line and publishing a TxReport. transmit runs transmitSymbols on the IO
 * dispatcher, which drives the line through KeyingClock, writes progress into txState and passes
 * the completed symbol count back. finish then checks the release, sets the outcome and updates
 * the shared controller state.
 */
package com.aldavo.integration.radio

import android.util.Log
import com.aldavo.rig.KeyingClock
import com.aldavo.rig.KeyingPlan
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

internal suspend fun RadioController.transmit(ready: KeyingPlan, current: RadioUi, port: Cp210xPort, id: String) {
    var fault: String? = null
    var completed = 0
    var allSent = false
    suspend fun finish() {
        val release = withContext(Dispatchers.IO) {
            runCatching {
                releaseTx(port, current)
            }
        }
        if (release.isFailure) {
            fault = "Отпускание линии не подтверждено. Отключите TX на трансивере."
        }
        if (fault != null) {
            // After any fault the key checks and TX permission are cleared before releaseKeyPort
            // is called.
            state.update { it.copy(keyChecked = false, keyConfirmed = false, txAllowed = false) }
            releaseKeyPort()
        }
        // 350_000_000 ns sets muteUntil 350 ms past the end of sending.
        muteUntil = System.nanoTime() + 350_000_000L
        // An unconfirmed release gives Unknown even after a full send; otherwise a fault wins over
        // a completed send, and anything else counts as Cancelled.
        val outcome = when {
            release.isFailure -> TxOutcome.Unknown
            fault != null -> TxOutcome.Fault
            allSent -> TxOutcome.Completed
            else -> TxOutcome.Cancelled
        }
        val result = TxReport(id, outcome, completed, ready.characters, fault ?: stopDetail)
        Log.i("AldaVoCat", "CW keying result=$outcome symbols=$completed/${ready.characters} wpm=${ready.wpm}")
        txTuning = null
        txState.value = TxState.Finished(result)
        onTxReport(result)
    }
    try {
        withContext(Dispatchers.IO) {
            allSent = transmitSymbols(ready, port, current) { completed = it }
        }
    } catch (error: Exception) {
        // Cancellation is rethrown rather than recorded as a fault; the finally block still runs
        // finish.
        if (error is CancellationException) throw error
        fault = error.message ?: "Ошибка передачи CW"
    } finally {
        // The key line is released and the report published even when sending was cancelled.
        withContext(NonCancellable) {
            finish()
        }
    }
}

/** Drives the key line to its idle level; the read-back must confirm it. */
internal fun releaseTx(port: Cp210xPort, current: RadioUi) {
    port.setLine(current.keyLine, !current.assertedOnMark)
    // A read-back still at the asserted level means the line did not go idle.
    if (port.lineState(current.keyLine) == current.assertedOnMark) throw IOException("Отпускание линии не подтверждено")
}

/** Keys the plan on the grid of KeyingClock; returns true once every symbol was sent. */
internal suspend fun RadioController.transmitSymbols(ready: KeyingPlan, port: Cp210xPort, current: RadioUi, onCompleted: (Int) -> Unit): Boolean {
    var completed = 0
    KeyingClock().send(
        ready,
        { down -> port.setLine(current.keyLine, down == current.assertedOnMark) },
        { character, elapsedMs ->
            // A Stopping state set by requestStop is never overwritten by late progress.
            txState.update {
                if (it is TxState.Transmitting) TxState.Transmitting(character, ready.characters, elapsedMs, ready.durationNanos / 1_000_000, completed) else it
            }
        }
    ) {
        completed = it
        onCompleted(it)
    }
    // True is returned only when send returns normally; its exceptions propagate to transmit.
    return true
}
