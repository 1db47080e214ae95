package com.aldavo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.aldavo.domain.AudioInput
import com.aldavo.domain.AudioState

@Composable
private fun ReceiverCard(
    ui: ReceiverUi,
    model: CompanionViewModel,
    granted: Boolean,
    onRequestPermission: () -> Unit,
    status: String,
) {
    val transmitting = ui.transmitting
    val radio by model.radio.collectAsState()
    val needsPermission = !granted
    // Without permission a tap only asks for it and nothing starts, so the user taps again after
    // granting. Pending scales are applied before the microphone starts, so capture begins with
    // them.
    val start = {
        if (needsPermission) onRequestPermission()
        else {
            model.applyPendingScales()
            model.startMicrophone()
        }
    }

    Between {
            Column(Modifier.weight(1f)) {
                // Falls back to plain labels when no radio, VFO or mode is known.
                CwText((radio?.vfo?.let { "VFO-$it" } ?: "VFO") + " · " + (radio?.mode ?: "RF-частота"),
                        11, color = Design.label)
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    CwText(liveRfDisplay(radio?.rfHz), 29, bold = true)
                    CwText(
                        "MHz",
                        10,
                        color = Design.muted,
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                }
            }

        // Active is checked first, so a running WAV session reads as stop.
        val button = if (ui.active) "Остановить приём" else if (ui.settings.input == AudioInput.Wav) "Открыть WAV" else "Начать приём"
        // While receive is stopped and nothing transmits, the button is drawn filled
        // to invite a tap; otherwise a status chip carries the state.
        val onAir = ui.audio is AudioState.Stopped && !transmitting
        val shape = RoundedCornerShape(7.dp)
        val receiveFill = if (onAir) Modifier
                .background(ButtonLook.Primary.fill)
                .border(1.dp, Design.accent, shape) else Modifier
        // Clip comes before the fill so the background follows the rounded corners. Taps are
        // ignored until ui.ready.
        Column(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clip(shape)
                .then(receiveFill)
                .clickable(enabled = ui.ready, role = Role.Button) {
                    // An active receiver always stops here, even when the label came from WAV
                    // input.
                    if (ui.active) model.stop() else start()
                }
                .padding(horizontal = if (onAir) 10.dp else 5.dp, vertical = 2.dp),
            horizontalAlignment = if (onAir) Alignment.CenterHorizontally else Alignment.End,
            verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
        ) {
                if (onAir) {
                    CwText("RX STOPPED", 10, color = ButtonLook.Primary.ink)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        CwText("▶", 12, color = ButtonLook.Primary.ink)
                        CwText(button, 13, bold = true, color = ButtonLook.Primary.ink)
                    }
                } else {
                    // While transmitting the chip shows TX instead of the status text.
                    val chip = if (transmitting) "● TX" else status
                    // Order matters: transmitting wins, then a silenced capture shows as a
                    // warning, and any audio state other than capturing or initializing is drawn
                    // as danger.
                    val tone = when {
                        transmitting -> Design.warning
                        ui.audio is AudioState.Capturing -> if (ui.level.silenced) Design.warning else Design.good
                        ui.audio == AudioState.Initializing -> Design.muted
                        else -> Design.danger
                    }
                    Badge(chip, tone)
                    CwText(button, 11, color = Design.accent, bold = true)
                }
        }
    }
}
