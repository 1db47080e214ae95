/*
 * One MorseToken with its bandwidth and, when known, its tone and wpm.
 */
package com.aldavo.ui

import com.aldavo.dsp.MorseToken

data class DspFragment(
    val token: MorseToken,
    val tone: Int?,
    val bandwidth: Int,
    val wpm: Int?,
)
