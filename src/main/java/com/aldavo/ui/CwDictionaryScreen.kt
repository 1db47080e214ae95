/*
 * Edits the decoder's CW word list kept in DecoderSettings.cwWords. Three saveable states are
 * shared by the add panel, the word list panel and the editor dialog: the word being edited, the
 * text field value and an error message. openCwDictionaryEditor opens the dialog by setting all
 * three. The dialog checks input through CwVocabulary.normalize, saves through
 * model.updateSettings, and closes itself by setting editing back to null.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import com.aldavo.domain.CwVocabulary
import com.aldavo.domain.DecoderSettings

@Composable
internal fun CwDictionaryScreen(settings: DecoderSettings, model: CompanionViewModel, back: () -> Unit) {
    // editing holds the word being changed ("" for a new one) while the editor is open.
    val editing = rememberSaveable { mutableStateOf<String?>(null) }
    // Kept with rememberSaveable along with editing, so an open editor keeps its text after
    // recreation.
    val value = rememberSaveable { mutableStateOf("") }
    val error = rememberSaveable { mutableStateOf<String?>(null) }
    PageColumn {
        Subhead("Словарь CW", back)
        Panel { with(CwDictionaryAddPanel(editing, value, error)) { Content() } }
        Panel { with(CwDictionaryWordsPanel(settings.cwWords, editing, value, error)) { Content() } }
    }
    editing.value?.let { original ->
        DialogPanel(if (original.isEmpty()) "Новое слово" else "Слово $original", { editing.value = null }) {
            CwField("Слово или сигнал <AR>", value.value, {
                // Input is capped at 14 characters, and each edit clears the previous error.
                value.value = it.take(14)
                error.value = null
            })
            error.value?.let { CwText(it, 11, Design.warning) }
            Action("Сохранить", Modifier.fillMaxWidth(), ButtonLook.Primary) {
                // The normalized form is what gets stored, and it may differ from the typed text.
                // null means the input is rejected, and the dialog stays open showing the error.
                val word = CwVocabulary.normalize(value.value)
                if (word == null) error.value = "1–12 букв или цифр либо сигнал в угловых скобках"
                else {
                    // An edited word replaces the original; a word already present is kept once.
                    model.updateSettings { it.copy(cwWords = (it.cwWords - original + word).distinct()) }
                    editing.value = null
                }
            }
            // Delete is offered only when an existing word is being edited, because an empty
            // original marks a new word.
            if (original.isNotEmpty()) Action("Удалить", Modifier.fillMaxWidth(), ButtonLook.Stop) {
                model.updateSettings { it.copy(cwWords = it.cwWords - original) }
                editing.value = null
            }
        }
    }
}

internal fun openCwDictionaryEditor(
    editing: MutableState<String?>,
    value: MutableState<String>,
    error: MutableState<String?>,
    word: String,
) {
    // The field is prefilled with the word, and any earlier error is cleared.
    editing.value = word
    value.value = word
    error.value = null
}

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
