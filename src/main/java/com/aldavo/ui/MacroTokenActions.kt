package com.aldavo.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.input.TextFieldValue
import com.aldavo.domain.Macros

internal class MacroTokenActions(private val bodyState: MutableState<TextFieldValue>, private val failureState: MutableState<String?>) : Function3<FlowRowScope, Composer, Int, Unit> {
    override fun invoke(p1: FlowRowScope, p2: Composer, p3: Int) {
        tokenButtons(bodyState, failureState, p1, p2, p3)
    }

    companion object {
        private fun tokenClicked(token: String, bodyState: MutableState<TextFieldValue>, failureState: MutableState<String?>) {
            val selection = bodyState.value.selection
            // Using min and max handles a reversed selection. A collapsed selection inserts at the
            // caret, which then sits after the token. For example, "ab" with 1..2 selected and
            // "{x}" gives "a{x}" with the caret at 4.
            bodyState.value = TextFieldValue(bodyState.value.text.replaceRange(selection.min, selection.max, token), androidx.compose.ui.text.TextRange(selection.min + token.length))
            // Editing the body clears any earlier save error.
            failureState.value = null
        }

        private fun tokenButtons(bodyState: MutableState<TextFieldValue>, failureState: MutableState<String?>, flowRow: FlowRowScope, composer: Composer, changed: Int) {
            sourceInformation(composer, "C*483@27972L293,483@27857L408:QsoScreens.kt#qc4de1")
            // Skips the body when the flag bits report no change and the composer allows skipping.
            if (changed and 17 == 16 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(1470963101, changed, -1, "com.aldavo.ui.MacroEditor.<anonymous>.<anonymous>.<anonymous> (QsoScreens.kt:482)")
                }
                // Variables are wrapped in braces; prosigns are inserted as they are.
                val tokens = Macros.variables.map { java.lang.StringBuilder().append("{").append(it).append("}").toString() } + Macros.prosigns
                val iterator = tokens.iterator()
                while (iterator.hasNext()) {
                    val token = iterator.next()
                    // A token is enabled only if replacing the selection with it keeps the body within 512 characters
                    val fits = bodyState.value.text.length - bodyState.value.selection.length + token.length <= 512
                    composer.startReplaceGroup(1512462883)
                    sourceInformation(composer, "CC(remember):QsoScreens.kt#9igjgp")
                    val invalid = composer.changed(bodyState) or composer.changed(token) or composer.changed(failureState)
                    var remembered = composer.rememberedValue()
                    // The click lambda is rebuilt only on first composition or when the body,
                    // token or failure state changes.
                    if (invalid || remembered === Composer.Empty) {
                        val value = { tokenClicked(token, bodyState, failureState) }
                        remembered = value
                        composer.updateRememberedValue(value)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val onClick = remembered as () -> Unit
                    composer.endReplaceGroup()
                    Action(token, null, null, fits, 11, true, onClick, composer, 221184, 6)
                }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }
    }
}
