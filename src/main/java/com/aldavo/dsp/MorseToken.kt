/*
 * Pairs a piece of text with its dot-dash code and a sample count.
 */
package com.aldavo.dsp

data class MorseToken(val text: String, val code: String, val sample: Long)
