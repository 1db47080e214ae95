/*
 * Builds chips for macro variables, each wrapped in braces, and for prosigns. Clicking a chip
 * replaces the body's current selection with that token, puts the cursor just after it and clears
 * any failure message.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.aldavo.domain.Macros

private fun tokenClicked(token: String, bodyState: MutableState<TextFieldValue>, failureState: MutableState<String?>) {
    val selection = bodyState.value.selection
    // Using min and max handles a selection made backwards. For example, a cursor at 3 with
    // nothing selected and a 3-character token gives the cursor position 6.
    bodyState.value = TextFieldValue(bodyState.value.text.replaceRange(selection.min, selection.max, token), TextRange(selection.min + token.length))
    failureState.value = null
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.VariableChips(bodyState: MutableState<TextFieldValue>, failureState: MutableState<String?>) {
    // Variable tokens come first, then prosigns, each in its listed order.
    val tokens = Macros.variables.map { "{$it}" } + Macros.prosigns
    for (token in tokens) {
        // A token is enabled only if replacing the selection with it keeps the body within 512 characters
        val fits = bodyState.value.text.length - bodyState.value.selection.length + token.length <= 512
        Action(token, enabled = fits, fontSize = 11, compact = true, onClick = { tokenClicked(token, bodyState, failureState) })
    }
}
