/*
 * Settings page for the spectrum and waterfall display and for the RF calibration.
 * DspSettingsColumn draws one control for each display setting, and each control writes only its
 * own field through updateSettings. The calibration panel shows the stored calibration or a
 * placeholder. The calibrating flag survives recreation, is shared with RfSettingsActions, and
 * shows RfCalibrationDialog while true; the dialog's close callback clears it.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.unit.dp
import com.aldavo.domain.DecoderSettings
import com.aldavo.domain.FilterBandColor
import com.aldavo.domain.SpectrumRange
import com.aldavo.domain.WaterfallPalette
import com.aldavo.domain.WaterfallSpeed

@Composable
internal fun DspScreen(ui: ReceiverUi, model: CompanionViewModel, back: () -> Unit) {
    val calibrating = rememberSaveable { mutableStateOf(false) }
    val settings = ui.settings
    PageColumn {
        Subhead("Спектр и водопад", back)
        Panel { with(DspSettingsColumn(settings, model)) { Content() } }
        Panel {
            Label("Сверка RF")
            // A null rfCalibration shows the placeholder; otherwise the text lists rig, VFO,
            // sideband and offset in Hz.
            CwText(
                settings.rfCalibration?.let { "${it.rig} · VFO ${it.vfo} · ${it.sideband} · смещение ${it.offsetHz} Гц" }
                    ?: "RF-шкала не сверена",
                11,
                Design.secondary,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { RfSettingsActions(calibrating, settings, model) }
        }
    }
    // Drawn after PageColumn, so the dialog sits above the page while the flag is true.
    if (calibrating.value) RfCalibrationDialog(model) { calibrating.value = false }
}

/**
 * Each control copies the settings handed to updateSettings, changing only its own field.
 */
class DspSettingsColumn(private val settings: DecoderSettings, private val model: CompanionViewModel) {
    @Composable
    fun ColumnScope.Content() {
        // Options come from each enum's entries in declaration order, so a new constant shows up
        // here without edits.
        Choice("Масштаб водопада", settings.range, SpectrumRange.entries, { it.title }) { value -> model.updateSettings { it.copy(range = value) } }
        // Each lambda copies the it passed in by updateSettings, not the captured settings
        // parameter.
        Choice("Палитра водопада", settings.waterfallPalette, WaterfallPalette.entries, { it.title }) { value -> model.updateSettings { it.copy(waterfallPalette = value) } }
        Choice("Скорость прокрутки", settings.waterfallSpeed, WaterfallSpeed.entries, { it.title }) { value -> model.updateSettings { it.copy(waterfallSpeed = value) } }
        Choice("Цвет полосы фильтра", settings.filterBandColor, FilterBandColor.entries, { it.title }) { value -> model.updateSettings { it.copy(filterBandColor = value) } }
        // The slider keeps contrast within 15..100; values outside that range are never produced
        // here.
        IntSlider("Контраст водопада", settings.contrast, 15..100, "%") { value -> model.updateSettings { it.copy(contrast = value) } }
    }
}
