@file:JvmName("DeepCwStreamKt")

package com.aldavo.ui

const val DEEPCW_RATE = 3200
const val DEEPCW_HOP = 96
private const val FEATURE_HOP = DEEPCW_HOP / 2
private const val FFT_SIZE = 256
private const val BINS = 3
/**
 * 38400 samples, which is 400 frames of DEEPCW_HOP.
 */
const val MAX_WINDOW = DEEPCW_RATE * 12
