/*
 * Records export attempts through the DAO and maps a target's reply onto the matching row.
 * Construction starts a sweep that turns rows still Pending into Unknown, and every write first
 * awaits it, so a row inserted by begin is never caught by that sweep. begin inserts a Pending
 * row, then complete or receive sets its final status.
 */
package com.aldavo.data

import com.aldavo.exchange.ExchangeOutcome
import com.aldavo.exchange.QsoExchangeRequest
import com.aldavo.exchange.QsoExchangeResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class QsoExports(
    private val dao: QsoExportDao,
    scope: CoroutineScope,
) {
    private val recover = scope.async { dao.recover(System.currentTimeMillis()) }

    val latest = dao.latest()

    suspend fun begin(request: QsoExchangeRequest, target: String) {
        recover.await()
        dao.insert(
            QsoExportAttempt(
                id = request.attemptId,
                sessionId = request.sourceQsoId,
                targetApp = target,
                createdAtUtc = request.createdAtUtc,
                updatedAtUtc = request.createdAtUtc,
                status = "Pending",
            ),
        )
    }

    suspend fun complete(attempt: String, status: ExportStatus) {
        recover.await()
        // Passing null and false leaves the stored target id and deleted flag unchanged.
        dao.complete(
            id = attempt,
            status = status.name,
            targetId = null,
            utc = System.currentTimeMillis(),
            deleted = false,
        )
    }

    suspend fun receive(attempt: String, result: QsoExchangeResult?) {
        recover.await()
        val row = dao.get(attempt) ?: return
        // Replies for ADIF attempts leave the row untouched.
        if (row.targetApp == ADIF) return

        // A result counts only if it names this attempt and this session; a null or mismatched
        // result records Unknown.
        val accepted = result
            ?.takeIf { it.attemptId == attempt && it.sourceQsoId == row.sessionId }
        val status =
            when (accepted?.outcome) {
                ExchangeOutcome.Imported -> ExportStatus.Imported
                ExchangeOutcome.Cancelled -> ExportStatus.Cancelled
                ExchangeOutcome.Rejected -> ExportStatus.Rejected
                null -> ExportStatus.Unknown
            }
        dao.complete(
            id = attempt,
            status = status.name,
            targetId = accepted?.targetQsoId,
            utc = System.currentTimeMillis(),
            deleted = accepted?.deleted == true,
        )
    }

    companion object {
        const val ADIF = "adif"
    }
}

/**
 * Returns the export attempt to show for a session, preferring attempts
 * for other targets over ADIF file attempts.
 */
fun List<QsoExportAttempt>.statusFor(sessionId: String): QsoExportAttempt? {
    // On a list ordered newest first, as latest emits, this picks the newest non-ADIF attempt: for
    // rows adif then app, it returns the app row.
    return firstOrNull {
        it.sessionId == sessionId && it.targetApp != QsoExports.ADIF
    } ?: firstOrNull { it.sessionId == sessionId }
}
