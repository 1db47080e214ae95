/*
 * Groups two tuning scale factors, which default to 0.74 and 1.0.
 */
package com.aldavo.dsp

data class DspExperiment(
    val neighborWidthScale: Double = 0.74,
    val releaseScale: Double = 1.0
)
