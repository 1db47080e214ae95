/*
 * Offers the RF settings buttons and a dialog that calibrates RF frequency against one known
 * signal. RfSettingsActions opens the dialog through the shared opened flag and, while a
 * calibration is stored, offers to clear it. RfCalibrationDialog raises
 * model.radio.rfMetadataRequested for as long as it is shown. It takes two samples through
 * model.calibrationSample for a typed reference frequency and lets the user adjust display, pitch
 * and RIT, which CAT presets. It then hands everything to model.saveCalibration. Failures from
 * either model call arrive as IllegalArgumentException and are shown inside the dialog.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.aldavo.domain.DecoderSettings
import com.aldavo.rig.CwDisplay

@Composable
internal fun RowScope.RfSettingsActions(
    openedState: MutableState<Boolean>,
    settings: DecoderSettings,
    model: CompanionViewModel
) {
    // This only sets the flag; whoever owns openedState decides when to show the dialog.
    Action("Сверить RF", compact = true) { openedState.value = true }
    // Copying with null clears the calibration and leaves every other setting as it was.
    if (settings.rfCalibration != null) Action("Сбросить сверку", compact = true) {
        model.updateSettings { it.copy(rfCalibration = null) }
    }
}

/**
 * Two points against one known signal, the VFO retuned between them, then the receiver's CW
 * display, pitch and RIT; saveCalibration checks them against CAT.
 */
@Composable
internal fun RfCalibrationDialog(model: CompanionViewModel, close: () -> Unit) {
    // Native profiles read pitch, display and RIT only while this is set, and the samples wait
    // for them.
    DisposableEffect(model) {
        // Keyed on model, so a new model gets the flag and onDispose lowers it on the old one or
        // when the dialog leaves.
        model.radio.rfMetadataRequested = true
        onDispose { model.radio.rfMetadataRequested = false }
    }
    var reference by remember { mutableStateOf("") }
    var first by remember { mutableStateOf<CalibrationSample?>(null) }
    var second by remember { mutableStateOf<CalibrationSample?>(null) }
    var display by remember { mutableStateOf(CwDisplay.Direct) }
    // These defaults stand until a sample supplies CAT values.
    var pitch by remember { mutableIntStateOf(600) }
    // RIT stays text so a bad entry becomes an error message at save, not a crash.
    var rit by remember { mutableStateOf("0") }
    var error by remember { mutableStateOf<String?>(null) }
    // A sample carries the CAT readings, which preset the receiver fields below.
    fun take(): CalibrationSample? = try {
        // The field keeps at most 12 digits, which always fits a Long, so in practice only an
        // empty field fails here. That failure returns null and clears the point that was pressed.
        val hz = reference.toLongOrNull() ?: throw IllegalArgumentException("Введите частоту известного сигнала")
        model.calibrationSample(hz, null).also { sample ->
            error = null
            // Only readings the radio reports overwrite the fields; a missing one keeps the user's
            // current value.
            sample.tuning.display?.let { display = it }
            sample.tuning.pitchHz?.let { pitch = it }
            sample.tuning.ritHz?.let { rit = it.toString() }
        }
    } catch (failure: IllegalArgumentException) {
        error = failure.message
        null
    }
    DialogPanel("Сверка RF", close) {
        CwText("Выберите пик известного сигнала, возьмите первую точку, перестройте VFO на 100–2000 Гц и возьмите вторую.", 11, Design.secondary)
        CwField("Частота сигнала, Гц", reference, {
            // Any change to the frequency drops both points, since they were taken against the old
            // reference.
            reference = it.filter(Char::isDigit).take(12)
            first = null
            second = null
        })
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Action(first?.let { "Точка 1 · ${it.reference.audioHz} Гц" } ?: "Точка 1", Modifier.weight(1f)) { first = take() }
            // Point 2 stays disabled until point 1 exists, and retaking point 1 keeps point 2.
            Action(second?.let { "Точка 2 · ${it.reference.audioHz} Гц" } ?: "Точка 2", Modifier.weight(1f), enabled = first != null) { second = take() }
        }
        Choice("CW FREQ DISPLAY", display, CwDisplay.entries, { it.name }) { display = it }
        IntSlider("CW pitch", pitch, 200..1500, " Гц") { pitch = it }
        CwField("RIT, Гц", rit, { rit = it.take(6) })
        error?.let { CwText(it, 11, Design.warning) }
        val points = first to second
        // Saving is enabled only when both points exist, which is what the !! below relies on.
        Action("Сохранить", Modifier.fillMaxWidth(), ButtonLook.Primary, points.first != null && points.second != null) {
            try {
                // "-50" parses as -50, while blank text or "12a" raises the message.
                val ritHz = rit.trim().toIntOrNull() ?: throw IllegalArgumentException("Проверьте CW pitch и RIT")
                // If saveCalibration rejects the points against CAT, close is skipped and the
                // dialog stays open with the message.
                model.saveCalibration(points.first!!, points.second!!, display, pitch, ritHz)
                close()
            } catch (failure: IllegalArgumentException) {
                error = failure.message
            }
        }
    }
}
