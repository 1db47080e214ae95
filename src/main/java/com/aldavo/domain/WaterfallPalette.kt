/*
 * Three waterfall colour palettes, each carrying a Russian title.
 */
package com.aldavo.domain

enum class WaterfallPalette(
    val title: String,
) {
    Thermal("Тепловая"),
    Ice("Ледяная"),
    Gray("Монохромная"),
}
