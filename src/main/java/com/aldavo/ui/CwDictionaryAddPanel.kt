package com.aldavo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class CwDictionaryAddPanel(
    private val editing: MutableState<String?>,
    private val value: MutableState<String>,
    private val error: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
        CwText(
            "Слова подсвечиваются в DSP и AI. DSP также использует словарь, чтобы восстановить пропущенные пробелы.",
            12,
            Design.secondary,
        )
        Action("Добавить слово", Modifier.fillMaxWidth(), ButtonLook.Primary) {
            // The add button and each word in CwDictionaryWordsPanel share this editor call. Here
            // it starts from a blank string, not an existing word.
            openCwDictionaryEditor(editing, value, error, "")
        }
    }
}
