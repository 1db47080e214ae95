/*
 * Three QSO states, each carrying a Russian title string.
 */
package com.aldavo.domain

/** Состояние радиолюбительской связи. */
enum class QsoStatus(
    val title: String,
) {
    InProgress("Черновик"),
    Completed("Завершена"),
    Incomplete("Не завершена"),
}
