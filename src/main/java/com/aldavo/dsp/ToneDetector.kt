package com.aldavo.dsp

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Follows spectral peaks in 12 tracks and decides when the locked tone should move to another
 * tone. All times are counts of 12 kHz samples.
 */
class ToneDetector {
  private class Track {
    var hz = 0
    var db = -110f
    /**
     * Half of Long.MIN_VALUE keeps at - seen from overflowing, yet it still exceeds every gap
     * limit.
     */
    var seen = Long.MIN_VALUE / 2
    var started = 0L
    var pulses = 0
    var carrier = false
    var ended = true
    var first = 0L
    fun observe(peak: SpectrumPeak, at: Long) {
      // A gap over 7,800 samples starts a fresh keying history for this track.
      if (at - seen > 7_800) { first = at; pulses = 0; carrier = false }
      // A run stays unbroken only if the previous sighting was exactly 480 samples earlier. A run of
      // 6,000 samples or more marks a carrier.
      if (seen != at - SpectrumAnalyzer.HOP) started = at
      hz = peak.hz; seen = at; ended = false; db = peak.db
      if (at - started >= 6_000) carrier = true
    }
    fun absent(at: Long) {
      if (seen == at || ended) return
      ended = true
      // A run of at most 3,840 samples counts as a keyed pulse, and two pulses clear the carrier flag. A
      // longer run restarts the count.
      if (seen - started <= 3_840) {
        pulses++
        if (pulses >= 2) carrier = false
      } else { pulses = 0; first = at }
    }
    fun clear() { seen = Long.MIN_VALUE / 2; pulses = 0; carrier = false; ended = true }
  }

  private val tracks = Array(12) { Track() }
  private var lastSeen = 0L
  private var selectedAt = 0L
  private var candidateHz = 0.0
  private var candidateSince = 0L
  private var candidateLastSeen = 0L
  private var observations = 0
  private var rejectedCarrierHz: Int? = null

  fun reset(at: Long) {
    for (track in tracks) track.clear()
    rejectedCarrierHz = null
    resetSelection(at)
  }

  private fun resetSelection(at: Long) {
    lastSeen = at
    selectedAt = at
    observations = 0
  }

  fun choose(
    frame: SpectrumFrame,
    selected: Int?,
    at: Long,
    threshold: Int,
    hasKeying: Boolean,
    previouslyKeyed: Boolean = false,
    wordProtectionHz: Int = 0,
    microphone: Boolean = false,
  ): ToneLock? {
    // For example, threshold 50 puts the floor 16 dB above the frame's noise floor.
    val detectionFloor = frame.floorDb + 10f + threshold * 0.12f
    val peaks = if (microphone) frame.peaks.filter { it.hz in 251..2999 } else frame.peaks
    val strongest = peaks.firstOrNull()?.takeIf { it.db >= detectionFloor }
    val sideLobeFloor = (strongest?.db ?: detectionFloor) - 27f
    var selectedPresent: SpectrumPeak? = null
    for (peak in peaks) {
      // Stopping here assumes the peaks are ordered strongest first.
      if (peak.db < detectionFloor) break
      if (selected != null && selectedPresent == null &&
        abs(peak.hz - selected) <= 28
      ) {
        selectedPresent = peak
      }
      // Peaks 27 dB below the strongest can still confirm the selected tone, but they feed no
      // track.
      if (peak.db < sideLobeFloor) continue
      // Attach the peak to the nearest recently seen track, else reuse the stalest one.
      var best: Track? = null
      var distance = 19
      var stalest = tracks[0]
      for (track in tracks) {
        if (track.seen < stalest.seen) stalest = track
        val trackDistance = abs(track.hz - peak.hz)
        if (track.seen != at && at - track.seen <= 7_800 &&
          trackDistance < distance
        ) {
          best = track
          distance = trackDistance
        }
      }
      // A new microphone tone must not inherit the pulses of the stale track.
      if (microphone && best == null) stalest.clear()
      (best ?: stalest).observe(peak, at)
    }
    for (track in tracks) track.absent(at)

    var keyedMicrophonePeak: SpectrumPeak? = null
    if (microphone) {
      keyedMicrophonePeak = peaks.firstOrNull { peak ->
        tracks.any {
          it.seen == at && it.hz == peak.hz && it.pulses >= 2 && !it.carrier
        }
      }
    }

    if (selected == null) {
      if (microphone) {
        val peak = keyedMicrophonePeak ?: return null
        val track = tracks.first { it.seen == at && it.hz == peak.hz }
        resetSelection(at)
        return ToneLock(peak.hz, track.first)
      }
      val peak = strongest ?: return null
      resetSelection(at)
      return ToneLock(peak.hz, at)
    }

    if (selectedPresent != null) lastSeen = at
    // The lock changes only after 24,000 samples without the selected tone, or after 9,600 samples
    // without keying since selection.
    val silent = at - lastSeen >= 24_000
    val unkeyed = !hasKeying && at - selectedAt >= 9_600
    if (!silent && !unkeyed) {
      observations = 0
      return null
    }

    val selectedTrack = tracks.firstOrNull {
      abs(it.hz - selected) <= 28 &&
        at - it.seen < 6_000
    }
    // A steady carrier on the selected tone gives way to a keyed tone elsewhere.
    if (unkeyed && !previouslyKeyed && selectedTrack?.carrier == true) {
      val keyed = tracks.filter {
        it.pulses >= 2 && abs(it.hz - selected) > 34 &&
          at - it.seen <= SpectrumAnalyzer.HOP
      }.maxByOrNull { it.db }
      if (keyed != null) {
        rejectedCarrierHz = selected
        resetSelection(at)
        return ToneLock(keyed.hz, keyed.first)
      }
    }

    val candidate = (if (microphone) keyedMicrophonePeak else strongest) ?: return null
    if (abs(candidate.hz - selected) <= 28) return null
    // While the selected tone is still heard, a rival must be at least 8 dB stronger.
    if (!silent && candidate.db - (selectedPresent?.db ?: detectionFloor) < 8f) return null
    if (isRejectedCarrier(candidate, at)) return null
    if (abs(candidate.hz - selected) <= wordProtectionHz) {
      // Candidates within the protected range of the selected tone are ignored.
      observations = 0
      return null
    }
    // A tone that has been gone for 10,800 samples is replaced on shorter evidence.
    val departed = !hasKeying && at - lastSeen >= 10_800
    return confirmReplacement(candidate, at, departed)
  }

  private fun isRejectedCarrier(peak: SpectrumPeak, at: Long): Boolean {
    val rejected = rejectedCarrierHz ?: return false
    if (abs(peak.hz - rejected) > 24) return false
    return tracks.any {
      it.seen == at && abs(it.hz - peak.hz) <= 18 && it.carrier
    }
  }

  private fun confirmReplacement(peak: SpectrumPeak, at: Long, departed: Boolean): ToneLock? {
    // A gap over 3,840 samples or a drift over 24 Hz restarts the count.
    if (observations == 0 || at - candidateLastSeen > 3_840 ||
      abs(candidateHz - peak.hz) > 24.0
    ) {
      observations = 0
      candidateHz = peak.hz.toDouble()
      candidateSince = at
    }
    candidateLastSeen = at
    observations++
    // Running mean of the candidate frequency.
    candidateHz += (peak.hz - candidateHz) / observations
    // With 480-sample frames, a normal switch needs 8 frames (7 × 480 ≥ 3360). A departed tone needs 4
    // frames (3 × 480 = 1440).
    val requiredSamples = if (departed) 1_440L else 3_360L
    val requiredFrames = if (departed) 4 else 5
    if (observations >= requiredFrames && at - candidateSince >= requiredSamples) {
      return ToneLock(candidateHz.roundToInt(), candidateSince).also { resetSelection(at) }
    }
    return null
  }
}
