@file:JvmName("QsoExportsKt")

package com.aldavo.data

/**
 * Returns the export attempt to show for a session, preferring attempts
 * for other targets over ADIF file attempts.
 */
fun List<QsoExportAttempt>.statusFor(sessionId: String): QsoExportAttempt? {
    // Given latest() order, this picks the newest matching non-ADIF attempt, else the newest ADIF
    // one.
    return firstOrNull {
        it.sessionId == sessionId && it.targetApp != QsoExports.ADIF
    } ?: firstOrNull { it.sessionId == sessionId }
}
