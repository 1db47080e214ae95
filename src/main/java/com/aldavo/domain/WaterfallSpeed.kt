/*
 * Each speed pairs a Russian title with framesPerRow: Fast 1, Normal 2, Slow 4.
 */
package com.aldavo.domain

enum class WaterfallSpeed(
    val title: String,
    val framesPerRow: Int,
) {
    Fast("Быстро", 1),
    Normal("Обычно", 2),
    Slow("Медленно", 4),
}
