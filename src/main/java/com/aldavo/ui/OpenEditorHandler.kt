package com.aldavo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.aldavo.domain.CwMacro

// Opens the macro editor for the given macro; a null macro opens it empty.
internal fun openEditor(
    saved: SaveableStateHolder,
    macroId: MutableState<String>,
    page: Page,
    stack: MutableState<List<String>>,
    macro: CwMacro?,
) {
    // Set before navigating. A null macro stores an empty id.
    macroId.value = macro?.id ?: ""
    // If the editor is already current, nothing is pushed, but the id above still changes.
    navigate(page, stack, Page.MACRO_EDITOR)
}
