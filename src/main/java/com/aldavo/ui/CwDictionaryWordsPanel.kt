/*
 * Shows dictionary words as compact buttons in a wrapping row, or a placeholder when the list is
 * empty. Tapping a word calls openCwDictionaryEditor with the shared editing, value and error
 * states, so the editor opens for that word.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

internal class CwDictionaryWordsPanel(
    private val words: List<String>,
    private val editing: MutableState<String?>,
    private val value: MutableState<String>,
    private val error: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
        if (words.isEmpty()) CwText("Словарь пуст", 12, Design.muted) else {
            CwText("Нажмите на слово, чтобы изменить или удалить его.", 11, Design.secondary)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // sorted returns a new list in natural String order, so the given list keeps its
                // own order; the order is case-sensitive.
                words.sorted().forEach { word ->
                    Action(word, look = ButtonLook.Secondary, compact = true) {
                        openCwDictionaryEditor(editing, value, error, word)
                    }
                }
            }
        }
    }
}
