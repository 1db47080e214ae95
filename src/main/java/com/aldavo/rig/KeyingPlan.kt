/*
 * Holds compiled keying steps and derives dot and total durations from the rate.
 */
package com.aldavo.rig

class KeyingPlan(
    val text: String,
    val steps: List<KeyingStep>,
    val symbols: List<IntRange>,
    val wpm: Int,
) {
    /**
     * At 20 WPM this gives a 60 ms dot.
     */
    val dotNanos: Long = 1_200_000_000L / wpm
    val durationNanos: Long = steps.sumOf { it.units } * dotNanos
    val characters: Int get() = symbols.size
}
