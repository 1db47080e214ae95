/*
 * Builds the audio-source settings page: a header with a back action, a panel of input choices
 * with live input diagnostics, and a panel of USB sources. Choices are sent to the view model
 * through model.input and model.usb, and picking a WAV file is left to the pickWav callback. The
 * capture format is passed to the panel only while ui.audio is AudioState.Capturing. In any other
 * audio state the format is null and the diagnostics block is hidden. Radio state is collected in
 * a lifecycle-aware way and handed to UsbSourcesPanel.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.aldavo.domain.AudioFormatInfo
import com.aldavo.domain.AudioInput
import com.aldavo.domain.AudioState

@Composable
internal fun AudioSettingsScreen(ui: ReceiverUi, model: CompanionViewModel, pickWav: () -> Unit, back: () -> Unit) {
    val radio = model.radio.ui.collectAsStateWithLifecycle()
    PageColumn {
        Subhead("Источник аудио", back)
        Panel { with(AudioSettingsPanel(ui, model, pickWav, (ui.audio as? AudioState.Capturing)?.format)) { Content() } }
        Panel { UsbSourcesPanel(ui, radio)(this) }
    }
}

// The input, then what that input needs: a USB Audio device or a WAV file.
@Composable
internal fun AudioChoices(ui: ReceiverUi, model: CompanionViewModel, pickWav: () -> Unit) {
    Choice("Источник аудио", ui.settings.input, AudioInput.entries, { it.title }) { model.input(it) }
    when (ui.settings.input) {
        // The selected entry is found by matching ui.usbId against ui.usb, and with no match the
        // label reads "Выбрать вход"; the control is disabled when the list is empty, and choosing
        // null sends a null id.
        AudioInput.Usb -> Choice(
            "USB-вход",
            ui.usb.firstOrNull { it.id == ui.usbId },
            ui.usb,
            { it?.label ?: "Выбрать вход" },
            enabled = ui.usb.isNotEmpty(),
        ) { model.usb(it?.id) }
        AudioInput.Wav -> Action("Выбрать WAV-файл", Modifier.fillMaxWidth(), onClick = pickWav)
        // The microphone needs no extra control.
        AudioInput.Microphone -> Unit
    }
}

internal class AudioSettingsPanel(
    private val ui: ReceiverUi,
    private val model: CompanionViewModel,
    private val pickWav: () -> Unit,
    private val format: AudioFormatInfo?,
) {
    @Composable
    fun ColumnScope.Content() {
        AudioChoices(ui, model, pickWav)
        if (format != null) {
            HorizontalDivider(color = Design.stroke)
            Label("Диагностика входа")
            val level = ui.level
            // A channel count of 1 is shown as mono, and any other count as stereo.
            CwText(
                "${format.route} · ${format.rate} Гц · ${if (format.channels == 1) "mono" else "stereo"} · ${format.processing}",
                size = 11,
                color = Design.secondary,
            )
            // The route prefix is added only when routedId is present.
            CwText(
                "${format.routedId?.let { "Маршрут #$it · " }.orEmpty()}${level.frames} PCM-кадров",
                size = 10,
                color = Design.muted,
            )
            CwText(
                text = when {
                    // A silenced input overrides the level reading, and a null dbfs reads as
                    // silence. For example, dbfs -12 with clipped set gives "-12 dBFS ·
                    // перегрузка" in the warning color.
                    level.silenced -> "Вход заглушён системой"
                    else -> (level.dbfs?.let { "$it dBFS" } ?: "Тишина") + if (level.clipped) " · перегрузка" else ""
                },
                size = 11,
                color = if (level.clipped || level.silenced) Design.warning else Design.muted,
            )
        }
    }
}
