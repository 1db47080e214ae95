package com.aldavo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.aldavo.integration.radio.RadioUi

private class SettingsScreenContent(
    private val navigate: (Page) -> Unit,
    private val radioState: State<RadioUi>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Reading this state during composition redraws the row whenever the selected radio
        // changes.
        val selected = radioState.value
        SettingRow(
            "cable",
            selected.selected.name + " · USB",
            "USB Audio · CAT · профили OmniRig"
        ) { navigate(Page.Radio) }
    }
}
