/*
 * Lists two selectable models, each paired with a title string.
 */
package com.aldavo.domain

enum class AiModel(val title: String) { DeepCW("DeepCW Narrow"), CWNet("CWNet") }
