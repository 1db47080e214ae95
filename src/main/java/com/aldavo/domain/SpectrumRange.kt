/*
 * Named spectrum windows with inclusive Hz bounds; Cw yields frequencies 300..1200 and title
 * "300–1200 Hz".
 */
package com.aldavo.domain

/** Рабочее окно спектра. */
enum class SpectrumRange(
    val low: Int,
    val high: Int,
) {
    Cw(300, 1_200),
    Wide(200, 2_000),
    Narrow(400, 1_000),
    Full(200, 3_000),
    ;

    val title: String get() = "$low–$high Hz"
    val frequencies: IntRange get() = low..high
}
