/*
 * Adds four settings rows for receive-side options, separated by dividers; each click passes a
 * different Page to navigate.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.SettingsReceiveRows(
    navigate: (Page) -> Unit,
    ui: ReceiverUi,
) {
    SettingRow("sliders", "Спектр и водопад", "Диапазон, палитра, контраст и прокрутка", { navigate(Page.Dsp) })
    HorizontalDivider(color = colorNavBorder)
    // Unlike the other rows, this text comes from the current input setting's title rather than a
    // fixed string.
    SettingRow("mic", "Источник аудио", ui.settings.input.title, { navigate(Page.Audio) })
    HorizontalDivider(color = colorNavBorder)
    SettingRow("sliders", "Декодирование CW", "Тон, WPM, чувствительность, модель AI", { navigate(Page.AiSettings) })
    HorizontalDivider(color = colorNavBorder)
    SettingRow("edit", "Словарь CW", "Подсветка и разделение слов DSP", { navigate(Page.CwWords) })
}
