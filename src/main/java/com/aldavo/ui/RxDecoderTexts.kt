/*
 * Carries the DSP and AI decoder texts together as one immutable value with structural equality.
 */
package com.aldavo.ui

data class RxDecoderTexts(
    val dsp: String = "",
    val ai: String = ""
)
