package com.aldavo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.aldavo.domain.AudioInput
import com.aldavo.domain.AudioState
import java.util.Locale

@Composable
private fun ReceiverCard(ui: ReceiverUi, model: CompanionViewModel, start: () -> Unit, appSettings: () -> Unit) {
    val readout by model.readout.collectAsStateWithLifecycle()
    val radio by model.radio.context.collectAsStateWithLifecycle()
    val format = ((ui.audio as? AudioState.Capturing)?.format)
    // In auto mode the decoded speed may be null, which shows as "—".
    val wpm = if (ui.settings.autoWpm) readout.wpm else ui.settings.manualWpm
    val status = when {
        ui.audio is AudioState.Capturing -> if (ui.level.silenced) "● RX MUTED" else "● RX LIVE"
        ui.audio == AudioState.Initializing -> "● Запуск"
        ui.audio is AudioState.Stopped -> "● RX STOPPED"
        else -> "● Ошибка RX"
    }
    // A missing radio context counts as not transmitting.
    val transmitting = radio?.transmitting == true
    Panel(Modifier, 9.dp, 3.dp) {
        Between {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                CwText(status, 15, if (transmitting) Design.warning else Design.accent, true, null, false, null)
                if (transmitting) CwText("TX", 9, Design.warning, true, null, true, null)
                CwText(liveRfDisplay(radio?.frequencyHz), 9, if (radio == null) Design.muted else Design.amber, false, null, true, null)
            }
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                TinyAction("AUTO", if (ui.settings.autoDecode) Modifier.background(Design.accentDim, RoundedCornerShape(3.dp)).padding(horizontal = 5.dp, vertical = 2.dp) else Modifier.hud(), if (ui.settings.autoDecode) Design.accent else Design.amber, 7, 1, { model.auto() })
                TinyAction("NR", if (ui.settings.noiseReduction) Modifier.background(Design.accentDim, RoundedCornerShape(3.dp)).padding(horizontal = 5.dp, vertical = 2.dp) else Modifier.hud(), if (ui.settings.noiseReduction) Design.accent else Design.amber, 7, 1, { model.noise() })
                // The RX start button appears only while not capturing.
                if (ui.audio !is AudioState.Capturing) TinyAction("RX", Modifier.hud(), Design.amber, 7, 1, start)
            }
        }
        Between {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                CwText("${wpm ?: "—"}", 30, Design.accent, true, null, false, null)
                CwText("WPM", 8, Design.text, false, null, false, null)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                // Integer kHz, so 48000 shows "48kHz" and 44100 shows "44kHz"; with no capture
                // format it shows "0kHz".
                CwText((format?.sampleRateHz?.div(1000) ?: 0).toString() + "kHz", 8, Design.muted, false, null, false, null)
            }
        }
        // Priority: a silenced input outranks clipping, which outranks the state message; null
        // shows no text.
        val message = if (ui.level.silenced) "Android заглушил вход. Проверьте доступ к микрофону и другие приложения." else if (ui.level.clipped) "Перегрузка входа · уменьшите уровень" else message(ui.audio)
        // Stopped messages are muted; all others use the warning colour.
        if (message != null) CwText(message, 11, if (ui.audio is AudioState.Stopped) Design.muted else Design.warning)
        if (ui.audio is AudioState.NoPermission) Action("Разрешения", compact = true, action = appSettings)
        // Без USB-устройства предлагаем переключиться на микрофон или WAV-файл.
        if (ui.settings.input == AudioInput.Usb && (ui.audio is AudioState.NoDevice || ui.audio is AudioState.RouteLost)) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keyed on model and start so the lambda is reused across recompositions; the input is
            // switched before start() so capture restarts on the new source.
            val onMicrophone = remember(model, start) { { model.input(AudioInput.Microphone); start() } }
            Action("Микрофон", compact = true, action = onMicrophone)
            val onWav = remember(model, start) { { model.input(AudioInput.Wav); start() } }
            Action("Открыть WAV", compact = true, action = onWav)
        }
    }
}

/**
 * Formats as MHz.kHz.Hz with Locale.ROOT so the separators never change with the device locale,
 * e.g. 14_074_500 gives "14.074.500"; null gives "—".
 */
fun liveRfDisplay(hz: Long?): String = hz?.let {
    // Частота в виде МГц.кГц.Гц, формат не зависит от локали устройства.
    String.format(Locale.ROOT, "%d.%03d.%03d", it / 1_000_000, it / 1_000 % 1_000, it % 1_000)
} ?: "—"
