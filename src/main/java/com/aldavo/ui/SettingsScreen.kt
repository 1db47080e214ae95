/*
 * Assembles the settings list from row groups and hosts the two dialogs those rows raise. Radio
 * state is collected once here and shared by the radio row and the QSO rows. The report and about
 * flags are saveable booleans that the rows set and the dialogs clear.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.aldavo.integration.radio.RadioUi

@Composable
internal fun SettingsScreen(ui: ReceiverUi, model: CompanionViewModel, open: (Page) -> Unit) {
    val radio = model.radio.ui.collectAsStateWithLifecycle()
    val editReports = rememberSaveable { mutableStateOf(false) }
    val showAbout = rememberSaveable { mutableStateOf(false) }
    PageColumn {
        Panel(padding = 4.dp, spacing = 0.dp) {
            // invoke is a ColumnScope extension operator, so with() brings the row into scope and
            // invoke() runs inside the Panel's column.
            with(SettingsRadioRow(open, radio)) { invoke() }
            HorizontalDivider(color = colorNavBorder)
            SettingsReceiveRows(open, ui)
            HorizontalDivider(color = colorNavBorder)
            SettingsQsoRows(ui, open, editReports, radio)
            HorizontalDivider(color = colorNavBorder)
            SettingsAboutRow(showAbout)
        }
    }
    if (editReports.value) {
        // These sit inside the if, so they leave composition when the dialog closes and are seeded
        // again from the current settings each time it opens.
        var tx by rememberSaveable { mutableStateOf(ui.settings.defaultRstTx) }
        var rx by rememberSaveable { mutableStateOf(ui.settings.defaultRstRx) }
        DialogPanel("Рапорты RST по умолчанию", { editReports.value = false }) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Uppercased and capped at 8 characters while typing; trimming waits until Save.
                CwField("RST TX", tx, { tx = it.uppercase().take(8) }, Modifier.weight(1f))
                CwField("RST RX", rx, { rx = it.uppercase().take(8) }, Modifier.weight(1f))
            }
            Action("Сохранить", Modifier.fillMaxWidth(), ButtonLook.Primary) {
                model.updateSettings { it.copy(defaultRstTx = tx.trim(), defaultRstRx = rx.trim()) }
                editReports.value = false
            }
        }
    }
    if (showAbout.value) Dialog({ showAbout.value = false }) {
        Panel { SettingsAboutPanel(showAbout, LocalUriHandler.current) }
    }
}

private class SettingsRadioRow(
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
