/*
 * Lists the USB Audio inputs found in ui.usb, then each USB host device with its permission status
 * and details, then every log line, all as small text. Each list is read again from state on every
 * recomposition.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.aldavo.integration.radio.RadioUi

internal class UsbSourcesPanel(
    private val ui: ReceiverUi,
    private val state: State<RadioUi>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        CwText(
            text = if (ui.usb.isEmpty()) "Android не обнаружил входы USB Audio."
            else "Входы USB Audio · " + ui.usb.joinToString { it.label },
            color = Design.secondary,
            size = 11,
        )
        // If the list is empty, this note appears and the following forEach draws nothing.
        if (state.value.devices.isEmpty()) CwText("Нет устройств USB Host", color = Design.muted, size = 11)
        state.value.devices.forEach { device ->
            CwText(
                "${device.title} · ${if (device.permitted) "USB-доступ выдан" else "нет USB-доступа"}",
                size = 11,
            )
            CwText(device.details, color = Design.muted, size = 10)
        }
        // Log entries are drawn after the devices, in list order, with no limit on how many are
        // shown.
        state.value.log.forEach { entry ->
            CwText(entry, color = Design.muted, size = 10)
        }
    }
}
