/*
 * Flattens the session columns through @Embedded and adds one nullable callsign column from a
 * query.
 */
package com.aldavo.data

import androidx.room.Embedded

data class SessionSummary(@Embedded val session: RxSession, val callsign: String?)
