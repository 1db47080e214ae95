/*
 * Decoder choices, each paired with the title shown for it.
 */
package com.aldavo.domain

enum class DecoderMode(val title: String) {
    AUTO("AUTO"), DSP("DSP"), AI("AI"), BOTH("DSP+AI")
}
