package com.aldavo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Dialog body: bold title followed by the caller's content.
@Composable
internal fun ColumnScope.DialogPanelContent(title: String, content: @Composable ColumnScope.() -> Unit) {
    CwText(title, 18, bold = true)
    // Content is drawn after the title in the caller's column.
    content()
}
