/*
 * Holds decoder settings and checks them on construction, throwing IllegalArgumentException when
 * any range check fails.
 */
package com.aldavo.dsp

data class DecoderConfig(
    val manualTone: Int? = null,
    val manualWpm: Int? = null,
    val bandwidth: Int = 200,
    val lowHz: Int = 300,
    val highHz: Int = 1200,
    val threshold: Int = 55,
    val script: MorseScript = MorseScript.Latin,
    val microphoneInput: Boolean = false
) {
    init {
        require(lowHz in 100..2900)
        // highHz needs at least 100 Hz of headroom above lowHz, e.g. lowHz 300 allows 400..3000.
        require(highHz in (lowHz + 100)..3000)
        require(manualTone == null || manualTone in lowHz..highHz)
        require(manualWpm == null || manualWpm in 5..50)
        require(bandwidth in setOf(100, 200, 400))
        require(threshold in 0..100)
    }
}
