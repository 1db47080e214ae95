/*
 * Shows profile info for the current radio state, then each diagnostic of the selected definition
 * with its line number, in muted text.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.aldavo.integration.radio.RadioUi

@Composable
internal fun ColumnScope.RadioDiagnosticsContent(state: State<RadioUi>) {
    ProfileInfo(state.value)
    state.value.selected.definition.diagnostics.forEach {
        CwText("Строка ${it.line} · ${it.message}", 11, color = Design.muted)
    }
}
