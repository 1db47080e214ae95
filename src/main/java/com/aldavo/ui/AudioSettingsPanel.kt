package com.aldavo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.aldavo.domain.AudioFormatInfo

internal class AudioSettingsPanel(
    private val ui: ReceiverUi,
    private val model: CompanionViewModel,
    private val pickWav: () -> Unit,
    private val format: AudioFormatInfo?,
) {
    @Composable
    fun ColumnScope.Content() {
        AudioChoices(ui, model, pickWav)
        // Diagnostics appear only when a format is known; the audio choices above are always
        // shown.
        if (format != null) {
            HorizontalDivider(color = Design.stroke)
            Label("Диагностика входа")
            val level = ui.level
            CwText(
                "${format.route} · ${format.rate} Гц · ${if (format.channels == 1) "mono" else "stereo"} · ${format.processing}",
                size = 11,
                color = Design.secondary,
            )
            // The route prefix is dropped when routedId is null, e.g. "Маршрут #3 · 480
            // PCM-кадров" versus "480 PCM-кадров".
            CwText(
                "${format.routedId?.let { "Маршрут #$it · " }.orEmpty()}${level.frames} PCM-кадров",
                size = 10,
                color = Design.muted,
            )
            // A silenced input overrides the level and clipping readout. A null dbfs reads as
            // silence; clipping appends a suffix and switches to the warning colour.
            CwText(
                text = when {
                    level.silenced -> "Вход заглушён системой"
                    else -> (level.dbfs?.let { "$it dBFS" } ?: "Тишина") + if (level.clipped) " · перегрузка" else ""
                },
                size = 11,
                color = if (level.clipped || level.silenced) Design.warning else Design.muted,
            )
        }
    }
}
