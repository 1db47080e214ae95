/*
 * Deletes a macro through the view model, calls back only on success, and otherwise stores a
 * warning in failure.
 */
package com.aldavo.ui

import androidx.compose.runtime.MutableState

import com.aldavo.domain.CwMacro

import java.util.concurrent.CancellationException

internal suspend fun deleteMacroAndBack(
    model: CompanionViewModel,
    macro: CwMacro,
    back: () -> Unit,
    failure: MutableState<String?>
) {
    val result = runCatching { model.deleteMacro(macro) }
    if (result.isSuccess) back()
    result.onFailure {
        // Cancellation is rethrown rather than reported as a failure.
        if (it is CancellationException) throw it
        failure.value = "Не удалось удалить макрос."
    }
}
