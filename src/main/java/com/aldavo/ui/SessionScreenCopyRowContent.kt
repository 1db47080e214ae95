/*
 * Shows the transcript heading with a copy button that hands the text to the clipboard callback
 * and is disabled while the text is blank.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun RowScope.SessionScreenCopyRowContent(text: String, clipboard: (String) -> Unit) {
    CwText("Расшифровка", 13, bold = true)
    // Keyed on clipboard and text, so onClick stays the same lambda across recompositions until
    // either changes.
    val onCopy = remember(clipboard, text) { { clipboard(text) } }
    Action("Копировать", enabled = text.isNotBlank(), look = ButtonLook.Primary, onClick = onCopy)
}
