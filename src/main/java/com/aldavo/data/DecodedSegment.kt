/*
 * Room table row holding one decoded text segment of a session, with its raw Morse and timing.
 */
package com.aldavo.data

import androidx.room.Entity

/**
 * The composite key makes sequence unique only within one session.
 */
@Entity(tableName = "decoded_segments", primaryKeys = ["sessionId", "sequence"])
data class DecodedSegment(val sessionId: String, val sequence: Long, val channel: Int, val text: String, val rawMorse: String, val utcMs: Long, val sampleTime: Long, val toneHz: Int?, val bandwidth: Int, val wpm: Int?, val channelId: Long = 0L, val engine: String = "DSP", val startSample: Long? = null, val revision: Long = 0L)
