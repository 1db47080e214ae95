package com.aldavo.ui

import com.aldavo.data.QsoExportAttempt
import com.aldavo.exchange.QsoExportLauncher

// Hands the attempt to the launcher, which opens the matching log entry.
internal fun showInLog(receiver: QsoExportLauncher, attempt: QsoExportAttempt) {
    // The attempt is passed through unchanged, with no checks made here.
    receiver.showInLog(attempt)
}
