/*
 * Four QSO stages, call through closing 73, each with a Russian title.
 */
package com.aldavo.domain

enum class Stage(
    val title: String,
) {
    Call("Вызов"),
    Answer("Ответ"),
    Exchange("Обмен"),
    Close("73"),
}
