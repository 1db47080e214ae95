/*
 * Holds one spectral peak as rounded hertz and its dB level.
 */
package com.aldavo.dsp

data class SpectrumPeak(val hz: Int, val db: Float)
