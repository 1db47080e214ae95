package com.aldavo.rig

/**
 * A sampledNanos of zero or less is never fresh, nor is a sample stamped after now.
 */
data class RfTuning(
    val rig: String,
    val vfo: String,
    val sideband: CwSideband,
    val vfoHz: Long,
    val sampledNanos: Long,
    val split: Boolean?,
    val pitchHz: Int?,
    val transmitting: Boolean? = null,
    val display: CwDisplay? = null,
    val ritHz: Int? = null,
    val nativeMetadata: Boolean = false,
) {
    // A sample counts as fresh for up to 1.6 s after it was taken.
    fun fresh(now: Long): Boolean =
        sampledNanos > 0 && now >= sampledNanos && now - sampledNanos <= 1_600_000_000L
}
