/*
 * Holds a locked tone's frequency in Hz and its first-seen sample time.
 */
package com.aldavo.dsp

data class ToneLock(val hz: Int, val firstSeen: Long)
