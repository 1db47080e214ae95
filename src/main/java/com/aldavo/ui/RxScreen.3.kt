package com.aldavo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.aldavo.domain.SpectrumRange
import com.aldavo.dsp.DecoderFrame
import com.aldavo.dsp.SpectrumPeak
import com.aldavo.dsp.SpectrumReadout
import com.aldavo.rig.RfAvailability
import kotlin.math.roundToInt

private fun frameOf(frame: State<DecoderFrame?>) = frame.value

private fun readoutOf(readout: State<SpectrumReadout?>) = readout.value

private fun rfOf(rf: State<RfAvailability>) = rf.value

private fun dragOf(drag: MutableState<Int?>) = drag.value

private fun setDragOf(drag: MutableState<Int?>, value: Int?) {
    drag.value = value
}

private fun animatedToneOf(animatedTone: State<Float>) = animatedTone.value

private fun stablePeaksOf(stablePeaks: State<List<Int>>) = stablePeaks.value

private fun livePeaksOf(livePeaks: State<List<SpectrumPeak>>) = livePeaks.value

// Maps a horizontal position within the panel to a frequency in the visible range.
private fun hzAt(x: Float, width: Int, range: SpectrumRange): Int =
    (range.low + (x / width.coerceAtLeast(1)).coerceIn(0f, 1f) * (range.high - range.low)).roundToInt()

/**
 * Three equal-width columns of tone, speed and filter controls, each reading the current settings
 * snapshot.
 */
@Composable
private fun QuickDsp(ui: ReceiverUi, model: CompanionViewModel, tone: Int?) {
    val settings = ui.settings
    Column(
        modifier = Modifier.fillMaxWidth().testTag("rx-quick-dsp"),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            Column(Modifier.weight(1f)) {
                // With no tone known the label drops the frequency instead of showing a
                // placeholder.
                Label(if (tone != null) "Тон · $tone Hz" else "Тон")
                Action(
                    if (settings.autoTone) "AUTO" else "MANUAL",
                    Modifier.fillMaxWidth(),
                    if (settings.autoTone) ButtonLook.Selected else ButtonLook.Control,
                    textSize = 11,
                    compact = true,
                    onClick = model::toggleTone,
                )
            }
            Column(Modifier.weight(1f)) {
                Label("Скорость")
                Action(
                    if (settings.autoWpm) "AUTO WPM" else "${settings.manualWpm} WPM",
                    Modifier.fillMaxWidth(),
                    if (settings.autoWpm) ButtonLook.Selected else ButtonLook.Control,
                    textSize = 11,
                    compact = true,
                ) {
                    // Seed the manual speed from the current estimate when switching modes.
                    val current = model.readout.value.wpm ?: model.frame.value?.wpm
                    // Both estimates are read outside the update, so the new manualWpm does not
                    // depend on the old settings unless both are null; then the previous manualWpm
                    // stays. Example: auto on, readout reports 18, click gives manual "18 WPM".
                    // The seed also applies when switching back to AUTO, overwriting the stored
                    // manual speed.
                    model.updateSettings {
                        it.copy(autoWpm = !it.autoWpm, manualWpm = current ?: it.manualWpm)
                    }
                }
            }
            Column(Modifier.weight(1f)) {
                Label("Фильтр")
                Choice(
                    null,
                    settings.bandwidth,
                    listOf(100, 200, 400),
                    { "$it Hz" },
                    compact = true,
                ) { bandwidth ->
                    model.updateSettings { it.copy(bandwidth = bandwidth) }
                }
            }
        }
    }
}
