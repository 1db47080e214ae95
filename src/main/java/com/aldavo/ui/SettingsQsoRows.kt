/*
 * Adds four settings rows separated by dividers. Three clicks pass a Page to navigate, while the
 * reports row sets the caller's editReports state instead.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.aldavo.integration.radio.RadioUi

@Composable
internal fun ColumnScope.SettingsQsoRows(
    ui: ReceiverUi,
    navigate: (Page) -> Unit,
    editReports: MutableState<Boolean>,
    radio: State<RadioUi>,
) {
    // An empty or whitespace-only callsign falls back to a fixed hint, so the row text is never
    // blank.
    SettingRow("edit", "Данные оператора", ui.settings.operator.callsign.ifBlank { "Позывной, имя, QTH и станция" }, { navigate(Page.Operator) })
    HorizontalDivider(color = colorNavBorder)
    SettingRow("edit", "Рапорты RST по умолчанию", "TX ${ui.settings.defaultRstTx} · RX ${ui.settings.defaultRstRx}", { editReports.value = true })
    HorizontalDivider(color = colorNavBorder)
    SettingRow("folder", "Профили и CW-макросы", "Standard, Short, DX, Contest, Custom", { navigate(Page.Macros) })
    HorizontalDivider(color = colorNavBorder)
    // Reading radio.value here subscribes this composable to the radio state, so a WPM change
    // recomposes the row.
    SettingRow("wave", "Скорость передачи", "${radio.value.wpm} WPM", { navigate(Page.Radio) })
}
