/*
 * Room row for one event in a QSO session, with optional speed and progress counts.
 */
package com.aldavo.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "qso_events")
data class QsoEvent(@PrimaryKey val id: String, val sessionId: String, val attempt: String?, val kind: String, val utcMs: Long, val text: String, val wpm: Int? = null, val completed: Int? = null, val total: Int? = null, val detail: String? = null)
