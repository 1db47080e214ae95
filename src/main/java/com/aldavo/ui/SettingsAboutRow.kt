/*
 * Adds one settings row whose click sets the caller-owned showAbout state to true; nothing here
 * resets it.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.SettingsAboutRow(showAbout: MutableState<Boolean>) {
    SettingRow("info", "О приложении", "R8 CW · 0.6.15-ai", { showAbout.value = true })
}
