package com.aldavo.ui

import androidx.compose.runtime.Composable

// Label of a single option; the selected one is drawn in the accent colour.
@Composable
internal fun <T> ChoiceOptionContent(title: (T) -> String, option: T, value: T) {
    // Selection uses ==, so value-equal options are highlighted too.
    CwText(title(option), 13, if (value == option) Design.accent else Design.text)
}
