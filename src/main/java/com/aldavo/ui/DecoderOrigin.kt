/*
 * Declares the two-valued enum DecoderOrigin with constants DSP and AI.
 */
package com.aldavo.ui

enum class DecoderOrigin { DSP, AI }
