/*
 * Bundles one spectrum snapshot with the tone, speed, signal flag and sample count.
 */
package com.aldavo.dsp

data class DecoderFrame(
    val spectrum: SpectrumFrame,
    val toneHz: Int?,
    val wpm: Int?,
    val signal: Boolean,
    val sample: Long
)
