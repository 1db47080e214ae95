/*
 * Saves the macro being edited through the view model, using the current name, stage and body
 * text, then records the returned failure message and clears the saving flag.
 */
package com.aldavo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.aldavo.domain.CwMacro
import com.aldavo.domain.Stage

internal suspend fun saveMacroAndClose(model: CompanionViewModel, macro: CwMacro?, back: () -> Unit, nameState: MutableState<String>, stageState: MutableState<Stage>, bodyState: MutableState<TextFieldValue>, failureState: MutableState<String?>, savingState: MutableState<Boolean>) {
    val result = model.saveMacro(macro?.id, nameState.value, stageState.value, bodyState.value.text)
    failureState.value = result
    savingState.value = false
    // A null result counts as success and closes the editor; any message keeps the editor open so
    // the failure can be shown.
    if (failureState.value == null) {
        back()
    }
}
