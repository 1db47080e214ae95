/*
 * Renders the radio panel's body inside a column: a header, the transceiver profile picker, an INI
 * import button and, for the serial path only, manual INI buttons, followed by CAT, USB audio, CW
 * and mode status tiles and an optional RX route line. The class only holds what it is constructed
 * with. `invoke` reads the `State` values while composing, so the labels and colours follow
 * changes to `RadioUi` and `RadioContext`. Actions either call the controller, call `pickIni`, or
 * put a key string into `dialog`.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.aldavo.domain.AudioFormatInfo
import com.aldavo.integration.radio.RadioContext
import com.aldavo.integration.radio.RadioController
import com.aldavo.integration.radio.RadioUi

internal class RadioScreenPanelContent(
    private val radio: RadioController,
    private val pickIni: () -> Unit,
    private val isNative: Boolean,
    private val route: AudioFormatInfo?,
    private val ui: ReceiverUi,
    private val state: State<RadioUi>,
    private val dialog: MutableState<String?>,
    private val usbStatus: String,
    private val contextState: State<RadioContext?>,
) {
    // Panel content: transceiver profiles, CAT, audio and CW status.
    @Composable
    operator fun invoke(panel: ColumnScope) { with(panel) {
    // Everything after the header is emitted inside the `also` block, so it lands in the same
    // column below the header.
    Between { RadioScreenHeader(ui, state) }.also {
    val selected = state.value.selected; val profiles = state.value.profiles
    // The picker is disabled while `busy` is true, and a pick passes only the profile id to
    // `radio.select`.
    Choice("Профили трансиверов", selected, profiles, { it.label }, enabled = !state.value.busy) { profile -> radio.select(profile.id) }
    Action("Импортировать OmniRig INI", Modifier.fillMaxWidth(), look = ButtonLook.Secondary, onClick = pickIni)

    // Manual INI profile controls, shown only for the serial CAT path.
    if (!isNative) {
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        // The two buttons differ only in the key written to `dialog`: "profile" or "delete".
        Action("Профиль INI", Modifier.weight(1f), onClick = { dialog.value = "profile" })
        Action("Удалить", Modifier.weight(1f), onClick = { dialog.value = "delete" })
    }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Branch order matters: `busy` wins over `connected`, and when `transmitting` is null the
        // label falls back to plain CAT.
        val status = when {
            state.value.busy -> "Подключение"
            !state.value.connected -> "Отключён"
            contextState.value?.transmitting == true -> "● CAT TX"
            contextState.value?.transmitting == false -> "● CAT RX"
            else -> "● CAT"
        }
        Stat(if (isNative) "CAT / Enhanced" else "CAT / Serial", status, Modifier.weight(1f), if (state.value.connected) Design.good else Design.muted)
        // The colour follows whether `route` is present, not the text of `usbStatus`.
        Stat("USB Audio", usbStatus, Modifier.weight(1f), if (route != null) Design.good else Design.secondary)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Stat("CW / Standard", when {
            // The serial path always shows the unavailable label, whatever `keyConfirmed` holds.
            !isNative -> "Недоступно"
            state.value.keyConfirmed -> "Уровень подтверждён"
            else -> "Не проверено"
        }, Modifier.weight(1f), Design.muted)
        // A dash is shown when the context or its mode is null.
        Stat("Режим", contextState.value?.mode ?: "—", Modifier.weight(1f))
    }
    route?.let {
        CwText("Маршрут RX · ${it.route}", 11, Design.secondary)
    }
}
}
}
}
