/*
 * Holds one immutable input-level reading; InputLevel() gives null dBFS and zero frames.
 */
package com.aldavo.domain

data class InputLevel(val dbfs: Int? = null, val clipped: Boolean = false, val silenced: Boolean = false, val frames: Long = 0)
