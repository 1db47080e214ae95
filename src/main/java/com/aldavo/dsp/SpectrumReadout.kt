/*
 * Holds three optional peak frequencies, all null by default, plus an optional wpm.
 */
package com.aldavo.dsp

data class SpectrumReadout(val peaksHz: List<Int?> = listOf(null, null, null), val wpm: Int? = null)
