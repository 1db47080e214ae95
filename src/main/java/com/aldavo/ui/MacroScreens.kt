/*
 * Two macro screens. MacroLibrary lists the given macros, switches the macro profile and calls
 * edit with a macro, or with null for a new one. MacroEditor keeps the form and the delete
 * confirmation in local state. It passes the form to MacroEditorPanel and runs deletion through
 * deleteMacroAndBack on a coroutine scope tied to the composition.
 */
package com.aldavo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.aldavo.domain.CwMacro
import com.aldavo.domain.Macros
import com.aldavo.domain.QsoDraft
import kotlinx.coroutines.launch

@Composable
internal fun MacroLibrary(ui: ReceiverUi, macros: List<CwMacro>, model: CompanionViewModel, back: () -> Unit, edit: (CwMacro?) -> Unit) {
    PageColumn {
        Subhead("Макросы", back)
        // The profile options come from Macros.profiles, and each profile string is shown as its
        // own label.
        Choice("Профиль макросов", ui.settings.macroProfile, Macros.profiles, { it }) { profile ->
            model.updateSettings { it.copy(macroProfile = profile) }
        }
        macros.forEach { macro ->
            Panel(Modifier.clickable(onClickLabel = "Редактировать макрос") { edit(macro) }) {
                CwText(macro.name, 13, bold = true)
                CwText("${macro.stage.title} · ${macro.body}", 11, Design.muted)
            }
        }
        Action("Новый макрос", Modifier.fillMaxWidth(), ButtonLook.Primary) { edit(null) }
    }
}

@Composable
internal fun MacroEditor(macro: CwMacro?, qso: QsoDraft, ui: ReceiverUi, model: CompanionViewModel, back: () -> Unit) {
    // For a new macro, name and body start empty and the stage starts at the QSO draft's current
    // stage.
    val name = rememberSaveable { mutableStateOf(macro?.name.orEmpty()) }
    val stage = rememberSaveable { mutableStateOf(macro?.stage ?: qso.stage) }
    // TextFieldValue.Saver is needed because TextFieldValue cannot be saved by default; it keeps
    // the selection as well as the text.
    val body = rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue(macro?.body.orEmpty())) }
    val failure = rememberSaveable { mutableStateOf<String?>(null) }
    val confirmDelete = rememberSaveable { mutableStateOf(false) }
    // Plain remember, so saving goes back to false after recreation while the other fields are
    // restored.
    val saving = remember { mutableStateOf(false) }
    // Coroutines launched here are cancelled when MacroEditor leaves the composition.
    val scope = rememberCoroutineScope()
    PageColumn {
        Subhead(macro?.name ?: "Новый макрос", back)
        MacroEditorPanel(name, failure, stage, body, ui, qso, scope, model, macro, back, confirmDelete, saving)
    }
    // The macro != null check keeps the delete dialog from appearing for a new macro.
    if (confirmDelete.value && macro != null) {
        DialogPanel("Удалить макрос?", { confirmDelete.value = false }) {
            CwText(macro.name, 13)
            Action("Удалить", Modifier.fillMaxWidth(), ButtonLook.Stop) {
                // The dialog closes before the delete starts, and failure receives any error
                // message from the delete.
                confirmDelete.value = false
                scope.launch { deleteMacroAndBack(model, macro, back, failure) }
            }
            Action("Отмена", Modifier.fillMaxWidth(), ButtonLook.Secondary, onClick = { confirmDelete.value = false })
        }
    }
}
