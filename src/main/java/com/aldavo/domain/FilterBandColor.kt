/*
 * Filter band colour choices, each with a Russian display title.
 */
package com.aldavo.domain

enum class FilterBandColor(val title: String) {
    Amber("Янтарный"),
    Lilac("Сиреневый"),
    White("Белый")
}
