package com.aldavo.integration.radio

import com.aldavo.rig.RfTuning

/**
 * The default sampledNanos of 0 is never fresh, nor is a now earlier than the sample.
 */
data class RadioContext(
    val rfHz: Long?,
    val vfo: String?,
    val mode: String?,
    val transmitting: Boolean? = null,
    val sampledNanos: Long = 0,
    val tuning: RfTuning? = null,
) {
    // A sample counts as fresh for up to 1.6 s after it was taken
    fun fresh(now: Long): Boolean = sampledNanos > 0 && now >= sampledNanos && now - sampledNanos <= 1_600_000_000L
}
