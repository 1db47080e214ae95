/*
 * Room row for the rx_sessions table. The nullable fields default to null to match the columns
 * that MIGRATION_1_2 added without defaults.
 */
package com.aldavo.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "rx_sessions")
data class RxSession(@PrimaryKey val id: String, val startUtcMs: Long, val endUtcMs: Long? = null, val source: String, val route: String,
                     val rate: Int, val channels: Int, val rfHz: Long? = null, val preview: String = "", val endReason: String? = null,
                     val selectedRfHz: Long? = null, val selectedToneHz: Int? = null, val mapping: String? = null,
                     val calibration: Long? = null, val frequencyUtcMs: Long? = null)
