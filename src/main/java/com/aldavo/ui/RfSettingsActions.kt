package com.aldavo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.aldavo.domain.DecoderSettings

@Composable
private fun RowScope.RfSettingsActions(
    openedState: MutableState<Boolean>,
    settings: DecoderSettings,
    model: CompanionViewModel
) {
    Action("Сверить RF", compact = true) { openedState.value = true }
    // The reset appears only while a calibration is stored, and clearing it sets rfCalibration to
    // null.
    if (settings.rfCalibration != null) Action("Сбросить сверку", compact = true) {
        model.updateSettings { it.copy(rfCalibration = null) }
    }
}
