/*
 * Holds one analysis: smoothed and instant dB per bin, bin width, floor and peaks.
 */
package com.aldavo.dsp

data class SpectrumFrame(val db: FloatArray, val binHz: Float, val floorDb: Float, val peaks: List<SpectrumPeak>, val instantDb: FloatArray = db)
