/*
 * Follows spectral peaks inside the visible range from frame to frame and turns them into up to
 * three stable frequency readouts plus a smoothed speed. Each call to update matches peaks to
 * smoothed tracks, drops tracks not seen for a while and starts new ones while there is room. It
 * then publishes a new readout at most once per 4,800 sample units and returns the previous
 * snapshot in between. Changing the visible range discards all tracks and slots and publishes at
 * once.
 */
package com.aldavo.dsp

import kotlin.math.abs
import kotlin.math.roundToInt

class SpectrumReadoutTracker {
    private var range: IntRange? = null
    private val tracks = ArrayList<Track>(12)
    private val slots = arrayOfNulls<Track>(3)
    private var nextPublish = 0L
    private var snapshot = SpectrumReadout()
    private var tone: Int? = null
    private var averageWpm: Double? = null
    private var displayedWpm: Int? = null

    private class Track(peak: SpectrumPeak, val firstSeen: Long) {
        var hz = peak.hz.toDouble()
        var db = peak.db
        var lastSeen = firstSeen
        var observations = 1
        var displayedHz = peak.hz
        /**
         * A track counts as real after four observations spanning 1,440 sample units, e.g. hits at
         * 0, 500, 1,000 and 1,500.
         */
        val confirmed get() = observations >= 4 && lastSeen - firstSeen >= 1_440L
        fun observe(peak: SpectrumPeak, at: Long) {
            // Exponential smoothing: a track at 700 Hz seeing a 710 Hz peak moves to 701.8 Hz.
            hz += (peak.hz - hz) * 0.18
            db += (peak.db - db) * 0.18f
            lastSeen = at; observations++
        }
    }

    fun update(frame: DecoderFrame, visibleRange: IntRange): SpectrumReadout {
        val at = frame.sample
        if (range != visibleRange) { range = visibleRange; tracks.clear(); slots.fill(null); nextPublish = at }
        val lastTone = tone
        val currentTone = frame.toneHz
        // A tone jump of more than 28 Hz counts as a different station.
        val stationChanged = if (lastTone == null || currentTone == null) lastTone != currentTone else
            abs(lastTone - currentTone) > 28
        tone = currentTone
        // Losing the speed or changing station restarts the average, so an old rate never bleeds
        // into the new one.
        if (stationChanged || frame.wpm == null) {
            averageWpm = null; displayedWpm = null
            if (snapshot.wpm != null) snapshot = snapshot.copy(wpm = null)
        }
        // The first measurement seeds the average. After that, with an average of 20 and a reading
        // of 25, it becomes 20.5.
        frame.wpm?.let { measured -> val average = averageWpm ?: measured.toDouble(); averageWpm = (measured - average) * 0.10 + average }
        // Unconfirmed tracks vanish after 7,200 unseen units, while confirmed ones survive for
        // 28,800.
        tracks.removeAll { at - it.lastSeen > if (it.confirmed) 28_800L else 7_200L }
        for (peak in frame.spectrum.peaks) {
            if (peak.hz !in visibleRange) continue
            // A track already updated this frame is excluded, so each track takes at most one
            // peak. Peaks with no track within 26 Hz start a new one only while fewer than 12
            // exist, and are otherwise dropped.
            val track = tracks.filter { it.lastSeen != at && abs(it.hz - peak.hz) <= 26.0 }
                .minByOrNull { abs(it.hz - peak.hz) }
            when {
                track != null -> track.observe(peak, at)
                tracks.size < 12 -> tracks.add(Track(peak, at))
            }
        }
        if (at < nextPublish) return snapshot
        nextPublish = at + 4_800
        // Occupied slots keep their tracks; free slots take the strongest recent confirmed tracks, ordered by frequency.
        for (index in slots.indices) if (slots[index] !in tracks) slots[index] = null
        val replacements = tracks.filter { it.confirmed && it !in slots && at - it.lastSeen <= 6_000 }
            .sortedByDescending { it.db }
        val empty = slots.count { it == null }
        // The strongest candidates fill the free slots in ascending frequency, but slots already
        // held are not re-sorted.
        val replacementIterator = replacements.take(empty).sortedBy { it.hz }.iterator()
        for (index in slots.indices) if (slots[index] == null && replacementIterator.hasNext())
            slots[index] = replacementIterator.next()
        val values = slots.map { track ->
            if (track == null) return@map null
            // 4 Hz hysteresis: a displayed 700 stays for 703.6 and jumps to 704 at 704.2.
            if (abs(track.hz - track.displayedHz) >= 4.0) track.displayedHz = track.hz.roundToInt()
            track.displayedHz
        }
        averageWpm?.let {
            // The shown speed changes only when the average drifts 0.75 from it.
            if (displayedWpm == null || abs(it - displayedWpm!!) >= 0.75) displayedWpm = it.roundToInt()
        }
        snapshot = SpectrumReadout(values, displayedWpm)
        return snapshot
    }
}
