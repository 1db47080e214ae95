package com.aldavo.ui

import com.aldavo.domain.DecoderMode

/** Keep decoder cutovers and segment times monotonic for the single source chosen at each instant. */
class RxOutputSelector {
    private var origin = DecoderOrigin.DSP
    private var cutover = 0L
    /**
     * Starts below zero so a first AI segment starting at 0 passes the start <= end check.
     */
    private var end = -1L

    /** Returns true when the origin changed. */
    fun select(mode: DecoderMode, aiReady: Boolean, at: Long): Boolean {
        val next = if (mode == DecoderMode.AI && aiReady) DecoderOrigin.AI else DecoderOrigin.DSP
        if (next == origin) return false
        origin = next
        cutover = at
        return true
    }

    /**
     * Never moves the cutover backward; an earlier time is ignored.
     */
    fun boundary(at: Long) { cutover = maxOf(cutover, at) }

    fun accept(source: DecoderOrigin, start: Long, finish: Long): Boolean {
        // AI segments must also start strictly after the last accepted end.
        if (origin != source || start < cutover || finish < start || finish < end ||
            source == DecoderOrigin.AI && start <= end) return false
        end = finish
        return true
    }
}
