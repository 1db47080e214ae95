/*
 * Renders the direct CW keying settings inside a column: control line, logical level when keyed,
 * keying speed and a check or confirm action. Every value shown is read from the observed RadioUi
 * state. Changes go back only through RadioController calls, so the pickers show new values once
 * the controller publishes new state. The action button only writes a key into the shared dialog
 * state.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.aldavo.integration.radio.ControlLine
import com.aldavo.integration.radio.RadioController
import com.aldavo.integration.radio.RadioUi

internal class KeyingPanel(
    private val isNative: Boolean,
    private val radio: RadioController,
    private val state: State<RadioUi>,
    private val dialog: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        CwText("Настройки прямого CW-keying", bold = true, size = 13)
        // Imported profiles get a notice and an early return, so none of the keying controls below
        // are built for them.
        if (!isNative) {
            Notice("CW TX недоступен для импортированного INI. Профиль используется для чтения CAT.")
            return
        }
        val locked = state.value.keyChecked
        // Each picker passes the other's current value, so configureKey always receives both line
        // and level. Both pickers are disabled once keyChecked is true.
        Choice("Управляющая линия", state.value.keyLine, ControlLine.entries, ControlLine::name, enabled = !locked) { line ->
            radio.configureKey(line, state.value.assertedOnMark)
        }
        Choice(
            "Логический уровень при нажатии",
            state.value.assertedOnMark,
            listOf(true, false),
            { if (it) "Asserted (1)" else "Deasserted (0)" },
            enabled = !locked,
        ) { asserted -> radio.configureKey(state.value.keyLine, asserted) }
        // Offers 12 through 25 WPM inclusive, and stays enabled even after keyChecked locks the
        // other pickers.
        Choice("Скорость передачи", state.value.wpm, (12..25).toList(), { "$it WPM" }) { wpm ->
            radio.keyingSpeed(wpm)
        }

        // Before the check the button sets the dialog to "inspect", and after it to "confirm". It
        // stays disabled while not connected.
        if (!state.value.keyConfirmed) {
            Action(
                text = if (state.value.keyChecked) "Подтвердить линию и нагрузку" else "Ручная проверка TX",
                modifier = Modifier.fillMaxWidth(),
                enabled = state.value.connected,
            ) { dialog.value = if (state.value.keyChecked) "confirm" else "inspect" }
        } else {
            CwText("CW TX · аппаратная приёмка не выполнена", color = Design.warning, size = 11)
        }
    }
}
