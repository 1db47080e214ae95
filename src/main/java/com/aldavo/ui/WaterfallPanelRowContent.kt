package com.aldavo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Строка под водопадом: шкала + переключатель RF/AF. */
internal class WaterfallPanelRowContent(
    private val selectedRf: Long?,
    private val displayRf: Boolean,
    private val model: CompanionViewModel,
) {
    @Composable
    operator fun RowScope.invoke() {
        // With no selected RF the label only names the axis; otherwise it shows the approximate
        // live RF.
        val scaleDesc = if (selectedRf == null) {
            "RF MHz · сверенная шкала"
        } else {
            "≈ ${liveRfDisplay(selectedRf)} MHz"
        }
        CwText(scaleDesc, 10, Design.Secondary)
        Action(
            if (displayRf) "RF ▾" else "AF ▾",
            tone = ButtonLook.Text,
            fontSize = 10,
            center = true,
        ) {
            // Flips the stored setting; the button label reads displayRf, not this setting.
            model.updateSettings { it.copy(preferRfAxis = !it.preferRfAxis) }
        }
    }
}
