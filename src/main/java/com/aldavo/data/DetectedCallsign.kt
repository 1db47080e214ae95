/*
 * Room row for a callsign seen in a session; its key allows each value once per session.
 */
package com.aldavo.data

import androidx.room.Entity

@Entity(tableName = "detected_callsigns", primaryKeys = ["sessionId", "value"])
data class DetectedCallsign(val sessionId: String, val value: String, val utcMs: Long, val confirmed: Boolean = false, val channelId: Long = 0L)
