/*
 * Defines the shared processing rate constant, 12,000, as a compile-time value.
 */
package com.aldavo.dsp

const val DSP_RATE = 12_000
