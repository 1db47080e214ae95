package com.aldavo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.aldavo.domain.AudioInput
import com.aldavo.domain.AudioState
import com.aldavo.integration.radio.RadioController
import com.aldavo.integration.radio.RadioUi
import com.aldavo.integration.radio.SerialConfig
import com.aldavo.integration.radio.SerialParity

@Composable
internal fun RadioScreen(ui: ReceiverUi, model: CompanionViewModel, back: () -> Unit, pickIni: () -> Unit) {
    // Both flows are collected with the lifecycle, so collection pauses while the screen is not at
    // least started; state is kept as a State and handed to child panels, which read its current
    // value themselves.
    val radio = model.radio
    val state = radio.ui.collectAsStateWithLifecycle()
    val context = radio.context.collectAsStateWithLifecycle()
    // Non-null only while audio is being captured from a USB source.
    val usbRx = (ui.audio as? AudioState.Capturing)?.format?.takeIf { it.source == AudioInput.Usb }
    // Key of the one open dialog, or null when none is shown; rememberSaveable keeps it across
    // configuration changes. The panel content and keying panel get this same state, so they can
    // also open any dialog matched below.
    val dialog = rememberSaveable { mutableStateOf<String?>(null) }
    // Live USB capture wins, then the input count. With two USB inputs and no capture this reads
    // "2 вход(а)"; with none, "Нет входа".
    val rxStatus = usbRx?.let { "● RX" }
        ?: if (ui.usb.isNotEmpty()) "${ui.usb.size} вход(а)" else "Нет входа"
    // Only a native profile keys the radio; an INI profile reads CAT only.
    val native = state.value.selected.native != null

    PageColumn {
        Subhead("USB / CAT подключение", back)
        Panel(padding = 10.dp) {
            // The helper returns a ColumnScope composable lambda, and it is invoked with the
            // Panel's own scope.
            RadioScreenPanelContent(radio, pickIni, native, usbRx, ui, state, dialog, rxStatus, context)(this)
        }
        Panel {
            SerialChoices(state.value, radio)
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // This button never connects directly; it opens the "connect" dialog, and only
                // that dialog's confirm action calls radio.connect. It is enabled only while the
                // link is neither busy nor connected.
                Action(if (native) "Подключить моноблок" else "Проверить CAT", Modifier.weight(1f), ButtonLook.Primary, !state.value.busy && !state.value.connected) { dialog.value = "connect" }
                // Unlike connect, this stays enabled while busy, so it can be pressed during a
                // pending operation as well as after connecting.
                Action(if (native) "Отключить моноблок" else "Закрыть порт", Modifier.weight(1f), enabled = state.value.connected || state.value.busy, onClick = radio::disconnect)
            }
        }
        Panel { KeyingPanel(native, radio, state, dialog)(this) }
        // Refreshes both the view model's USB input list and the controller before showing the
        // diagnostics dialog with the updated data.
        Action("Повторно проверить USB-интерфейсы",
            Modifier.fillMaxWidth(),
            ButtonLook.Secondary)
            { model.refreshUsb(); radio.refresh(); dialog.value = "diagnostics" }
    }

    // Each branch closes itself by writing null. The confirm actions clear the key before calling
    // the controller, so the dialog is gone whatever that call then does.
    when (dialog.value) {
        "connect" -> DialogPanel("Проверка CAT", { dialog.value = null }) {
            ScrollDialog { ReadCommandsPanel(native, state)(this) }
            Action("Подтвердить и читать CAT", Modifier.fillMaxWidth(), ButtonLook.Primary) { dialog.value = null; radio.connect() }
        }
        "inspect" -> DialogPanel("Проверка Standard COM", { dialog.value = null }) {
            Notice("Установите PC KEYING = OFF и RPTT SELECT = OFF. Отключите усилитель и подключите эквивалент нагрузки. Убедитесь, что выбраны интерфейс 1, линия и ожидаемая полярность.")
            Action("Настройки проверены · проверить линию", Modifier.fillMaxWidth(), ButtonLook.Primary)
            { dialog.value = null; radio.inspectIdleLine() }
        }
        "confirm" -> DialogPanel("Подтверждение CW-keying", { dialog.value = null }) {
            Notice("Проверьте фактический уровень покоя на оборудовании. С эквивалентом нагрузки, минимальной мощностью и отключённым усилителем настройте PC KEYING на ${state.value.keyLine.name}. Убедитесь, что в покое TX отсутствует, а RPTT SELECT = OFF.")
            Action("Подтвердить для текущего подключения", Modifier.fillMaxWidth(), ButtonLook.Primary)
            { dialog.value = null; radio.confirmKeying() }
        }
        "delete" -> DialogPanel("Удалить профиль INI?", { dialog.value = null }) {
            CwText(state.value.selected.label, 12)
            Action("Удалить профиль", Modifier.fillMaxWidth(), ButtonLook.Stop) { dialog.value = null; radio.deleteProfile() }
        }
        "diagnostics" -> DialogPanel("USB-диагностика", { dialog.value = null }) {
            ScrollDialog { UsbSourcesPanel(ui, state)(this) }
            Action("Готово", Modifier.fillMaxWidth()) { dialog.value = null }
        }
        "profile" -> DialogPanel(state.value.selected.name, { dialog.value = null }) {
            ScrollDialog { RadioDiagnosticsContent(state) }
            Action("Готово", Modifier.fillMaxWidth()) { dialog.value = null }
        }
    }
    // This dialog depends only on the controller's preview, not on the dialog key, so it can be
    // shown together with one of the dialogs above. Cancel and dismiss both go through the
    // controller, which owns when the preview ends.
    state.value.preview?.let { preview ->
        DialogPanel("Импорт OmniRig INI", radio::dismissPreview) {
            ScrollDialog { ProfilePreviewContent(preview) }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Action("Отмена", Modifier.weight(1f), onClick = radio::dismissPreview)
                // Saving is possible only when the import produced a profile. Diagnostics do not
                // block it.
                Action("Сохранить", Modifier.weight(1f), ButtonLook.Primary, preview.result.profile != null,
                    onClick = radio::savePreview)
            }
        }
    }
}

@Composable
internal fun RowScope.RadioScreenHeader(ui: ReceiverUi, state: State<RadioUi>) {
    Column(Modifier.weight(1f)) {
        CwText("Трансивер", 15, bold = true)
        // The controller's last status line.
        CwText(state.value.message, 11, Design.secondary)
    }
    // RX audio and CAT are separate links: the badge names the input that feeds the decoder.
    Badge(ui.settings.input.title, if (ui.active) Design.good else Design.muted)
}

/**
 * Caps the dialog body at 320 dp and scrolls the rest, so long content cannot push the action
 * buttons below it out of view.
 */
@Composable
private fun ScrollDialog(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content)

@Composable
internal fun ProfileInfo(state: RadioUi) {
    // A read-only summary of the selected definition; capabilities are sorted so their order stays
    // stable, and author and source appear only when they are non-null.
    val rig = state.selected.definition
    CwText("CAT чтение · ${rig.protocol.name} · CW TX недоступен", 12)
    CwText(rig.capabilities.sorted().joinToString(), 11, Design.secondary)
    CwText(rig.commands.joinToString(" · "), 11, Design.secondary)
    listOfNotNull(rig.author, rig.source).forEach { CwText(it, 11, Design.muted) }
}

@Composable
private fun SerialChoices(state: RadioUi, radio: RadioController) {
    // With a native profile only interface 0 of a 10C4:EA70 device is offered
    val ports = state.devices.flatMap { device ->
        device.ports
            .filter { state.selected.native == null || (device.title == "10C4:EA70" && it == 0) }
            .map { device.id to it }
    }
    // The current value is the (usbId, port) pair. On a 10C4:EA70 device interface 0 is labelled
    // Enhanced and any other interface Standard; other devices get no suffix. An unknown id or a
    // null interface shows the placeholder.
    Choice("USB serial-порт", state.usbId to state.port, ports, { (id, iface) ->
        val device = state.devices.firstOrNull { it.id == id }
        if (device != null && iface != null)
            "${device.title} · #$iface${if (device.title == "10C4:EA70") if (iface == 0) " · Enhanced" else " · Standard" else ""}"
        else "Выбрать интерфейс"
    }, enabled = !state.connected && !state.busy && ports.isNotEmpty()) { (id, iface) ->
        if (id != null && iface != null) radio.choosePort(id, iface)
    }
    // Every serial choice copies this config with one field changed and sends it to the
    // controller; all of them are locked while connected or busy.
    val serial = state.serial
    Choice("Скорость CAT", serial.baud, SerialConfig.baudRates, { "$it бод" },
        enabled = !state.connected && !state.busy) { radio.config(serial.copy(baud = it)) }
    // Whether the extra port settings are expanded is UI-only state, saved across configuration
    // changes but never sent to the controller.
    var portSettingsShown by rememberSaveable { mutableStateOf(false) }
    Action(if (portSettingsShown) "Скрыть параметры порта" else "Параметры порта", compact = true) { portSettingsShown = !portSettingsShown }
    if (portSettingsShown) {
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // Data bits are offered from 5 to 8, stop bits as 1 or 2, and parity from every
            // SerialParity entry.
            Choice("Биты", serial.bits, (5..8).toList(), { "$it" }, Modifier.weight(1f),
                enabled = !state.connected && !state.busy) { radio.config(serial.copy(bits = it)) }
            Choice("Стоп-биты", serial.stop, listOf(1, 2), { "$it" }, Modifier.weight(1f),
                enabled = !state.connected && !state.busy) { radio.config(serial.copy(stop = it)) }
            Choice("Чётность", serial.parity, SerialParity.entries, { it.label }, Modifier.weight(1f),
                enabled = !state.connected && !state.busy) { radio.config(serial.copy(parity = it)) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // Timeout and poll interval are both in milliseconds and offered as fixed lists:
            // timeouts from 100 ms to 3 s, poll intervals from 500 ms to 5 s.
            Choice("Таймаут", serial.timeout, listOf(100L, 250L, 500L, 750L, 1_000L, 2_000L, 3_000L), { "$it мс" },
                Modifier.weight(1f), enabled = !state.connected && !state.busy)
            { radio.config(serial.copy(timeout = it)) }
            Choice("Опрос", serial.poll, listOf(500L, 750L, 1_000L, 2_000L, 5_000L), { "$it мс" },
                Modifier.weight(1f), enabled = !state.connected && !state.busy)
            { radio.config(serial.copy(poll = it)) }
        }
    }
}
