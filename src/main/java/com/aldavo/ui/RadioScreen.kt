package com.aldavo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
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
fun RadioScreen(ui: ReceiverUi, model: CompanionViewModel, back: () -> Unit, pickIni: () -> Unit) {
    val radio = model.radio
    val state by radio.ui.collectAsStateWithLifecycle()
    val context by radio.context.collectAsStateWithLifecycle()
    // Non-null only while audio is being captured from a USB source. While it is set, the
    // USB-input picker is locked to that device and every other entry is labelled as unavailable.
    val usbRx = (ui.audio as? AudioState.Capturing)?.format?.takeIf { it.source == AudioInput.Usb }
    // The open dialog is kept as a string key so it survives recreation. A key not listed in the
    // `when` below shows no dialog.
    var dialog by rememberSaveable { mutableStateOf<String?>(null) }
    // A running USB capture takes precedence over the device count. "Нет входа" appears only when
    // no USB inputs are listed.
    val rxStatus = usbRx?.let { "● RX" }
        ?: if (ui.usb.isNotEmpty()) "${ui.usb.size} вход(а)" else "Нет входа"
    // A native profile acts on the radio directly. Otherwise "connect", "open" and "close" each go
    // through a confirmation dialog first.
    val native = state.selected.native != null

    PageColumn {
        Subhead("USB / CAT подключение", back)
        Panel(padding = 10.dp) {
            ProfileSelection(
                selected = state.selected,
                profiles = state.profiles,
                select = radio::selectProfile,
                delete = { dialog = "delete" }
            )
            Action("Импорт OmniRig INI", Modifier.fillMaxWidth(), onClick = pickIni)
            ProfileInfo(state)
            Choice(
                "USB-вход",
                usbRx?.id ?: ui.selectedUsb?.id,
                ui.usb,
                { when {
                    it.id == usbRx?.id -> "${it.label} · используется для RX"
                    usbRx != null -> "${it.label} · переключение недоступно во время RX"
                    else -> it.label
                } },
                enabled = usbRx == null,
                onSelect = ui::chooseUsb
            )
            Metric("USB route", rxStatus)
            SerialChoices(state, radio)
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                Action(if (native) "Подключить моноблок" else "Проверить CAT", Modifier.weight(1f), ButtonLook.Primary, !state.busy) { dialog = "connect" }
                Action("Открыть порт", Modifier.weight(1f), enabled = !state.busy) {
                    // Without a native profile, the port is opened only after the idle-line
                    // checklist in the "inspect" dialog is confirmed.
                    if (native) radio.open() else dialog = "inspect"
                }
            }
            if (native) NativeRadioConnection(context, state)
            Safety(state)
        }
        Panel {
            Metric("Profile", state.profile ?: "Подключите радиостанцию")
            Metric("Port", if (state.connected) "${state.port} · ${state.serial.baud} бод · ${state.serial.framing}" else "Порт не открыт")
            Metric("Frequency", state.frequency?.toString() ?: "Нет данных")
            Metric("PC keying", if (state.confirmed) "Проверен" else "Не проверен")
            Metric("CW TX", "Недоступно")
        }
        Panel(padding = 8.dp) {
            // For a native profile this disconnects at once. Otherwise it only opens the keying
            // confirmation dialog.
            Action(if (native) "Отключить моноблок" else "Закрыть порт")
            { if (native) radio.disconnect() else dialog = "confirm" }
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                Action("Диагностика", Modifier.weight(1f)) { dialog = "diagnostics" }
                Action("Карточка профиля", Modifier.weight(1f)) { dialog = "profile" }
            }
        }
        // Both the USB input list and the radio device list are refreshed, then diagnostics opens
        // so the results are visible.
        Action("Повторно проверить USB-интерфейсы",
            Modifier.fillMaxWidth(),
            ButtonLook.Secondary)
            { model.refreshUsb(); radio.refresh(); dialog = "diagnostics" }
    }

    when (dialog) {
        "connect" -> DialogPanel("Проверка CAT", { dialog = null }) {
            ScrollDialog {
                if (native) ProfileField("device", state.selected.label)
                else ProfileField("device", state.profile ?: "нет профиля")
            }
            // The dialog is cleared before connecting, so it does not reappear while the
            // connection is in progress.
            Action("Подтвердить и читать CAT", Modifier.fillMaxWidth(), ButtonLook.Primary) { dialog = null; radio.connect() }
        }
        "inspect" -> DialogPanel("Проверка Standard COM", { dialog = null }) {
            Notice("Установите PC KEYING = OFF и RPTT SELECT = OFF. Отключите усилитель и подключите эквивалент нагрузки. Убедитесь, что выбраны интерфейс 1, линия и ожидаемая полярность.")
            Action("Настройки проверены · открыть порт", Modifier.fillMaxWidth(), ButtonLook.Primary)
            { dialog = null; radio.inspectIdleLine() }
        }
        "confirm" -> DialogPanel("Подтверждение CW-keying", { dialog = null }) {
            Notice("Проверьте фактический уровень покоя на оборудовании. С эквивалентом нагрузки, минимальной мощностью и отключённым усилителем настройте PC KEYING на ${state.keyLine.name}. Убедитесь, что в покое TX отсутствует, а RPTT SELECT = OFF.")
            Action("Подтвердить для текущего подключения", Modifier.fillMaxWidth(), ButtonLook.Primary)
            { dialog = null; radio.confirmKeying() }
        }
        "delete" -> DialogPanel("Удалить профиль INI?", { dialog = null }) {
            CwText(state.selected.label, 12)
            Action("Удалить профиль", Modifier.fillMaxWidth(), ButtonLook.Stop) { dialog = null; radio.deleteProfile() }
        }
        "diagnostics" -> DialogPanel("USB-диагностика", { dialog = null }) {
            ScrollDialog {
                ui.usb.forEach { device ->
                    CwText("${device.label} · interfaces ${if (device.interfaces) "видны" else "ограничены"} · ${if (device.permission) "разрешён" else "доступ не запрошен"}", 11)
                }
                state.devices.forEach { device ->
                    CwText("${device.title} · ${if (device.permission) "разрешён" else "доступ не запрошен"} · ${if (!device.descriptors && device.usb) "дескрипторы скрыты" else if (device.ok) "поддерживается" else "не поддержан"}", 11)
                    device.ports.forEach { CwText("interface $it${if (device.native == true) " · Enhanced" else ""}", 11, Design.muted) }
                    device.error?.let { CwText(it, 11, Design.stop) }
                }
            }
            Action("Готово", Modifier.fillMaxWidth()) { dialog = null }
        }
        "profile" -> DialogPanel(state.selected.name, { dialog = null }) {
            ScrollDialog { ProfileInfo(state) }
            Action("Готово", Modifier.fillMaxWidth()) { dialog = null }
        }
    }
    // The import preview is driven by radio state, not by `dialog`, so it can appear on top of any
    // other dialog. Closing it goes through `dismissPreview`.
    state.preview?.let { preview ->
        DialogPanel("Импорт OmniRig INI", radio::dismissPreview) {
            ScrollDialog {
                CwText(preview.fileName, 12, Design.secondary)
                preview.result.warnings.forEach { CwText(it, 11, Design.busy) }
                // The "not found" line appears only when there are no diagnostics either, since
                // diagnostics already explain a missing profile.
                if (preview.result.profile == null && preview.result.diagnostics.isEmpty())
                    CwText("Подходящий профиль не найден", 11, Design.stop)
                preview.result.diagnostics.forEach { CwText("${it.filter}:${it.line} ${it.message}", 11, Design.stop) }
                preview.result.profile?.let { profile ->
                    CwText(profile.displayName, 12)
                    CwText("Команды: ${preview.result.unsupportedFilters.size} недоступно", 11, Design.busy)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Action("Отмена", Modifier.weight(1f), onClick = radio::dismissPreview)
                // Saving is possible only when the import produced a profile. Warnings and
                // unsupported filters do not block it.
                Action("Сохранить", Modifier.weight(1f), ButtonLook.Primary, preview.result.profile != null,
                    onClick = radio::confirmImport)
            }
        }
    }
}

@Composable
private fun ScrollDialog(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content)

@Composable
private fun ProfileInfo(state: RadioUi) {
    val rig = state.selected.definition
    CwText("CAT чтение · ${rig.protocol.name} · CW TX недоступен", 12)
    // Capabilities are sorted so the order shown does not depend on how the set iterates.
    CwText(rig.capabilities.sorted().joinToString(), 11, Design.secondary)
    CwText(rig.commands.joinToString(" · "), 11, Design.secondary)
    // The author and source lines are skipped when either is null.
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
    // The selection is the pair (usbId, port). The label falls back to "Выбрать интерфейс" when
    // the device has disappeared or no interface is chosen, and null picks are ignored.
    Choice("USB serial-порт", state.usbId to state.port, ports, { (id, iface) ->
        val device = state.devices.firstOrNull { it.id == id }
        if (device != null && iface != null)
            "${device.title} · #$iface${if (device.title == "10C4:EA70") if (iface == 0) " · Enhanced" else " · Standard" else ""}"
        else "Выбрать интерфейс"
    }, enabled = !state.connected && !state.busy && ports.isNotEmpty()) { (id, iface) ->
        if (id != null && iface != null) radio.choosePort(id, iface)
    }
    val serial = state.serial
    // Serial settings can be edited only while disconnected and idle. Each pick copies the whole
    // config and changes one field.
    Choice("Скорость CAT", serial.baud, SerialConfig.baudRates, { "$it бод" },
        enabled = !state.connected && !state.busy) { radio.config(serial.copy(baud = it)) }
    // The expanded state of the port parameters is saved across recreation, independently of the
    // dialog.
    var ports2 by rememberSaveable { mutableStateOf(false) }
    Action(if (ports2) "Скрыть параметры порта" else "Параметры порта", compact = true) { ports2 = !ports2 }
    if (ports2) {
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            Choice("Биты", serial.bits, (5..8).toList(), { "$it" }, Modifier.weight(1f),
                enabled = !state.connected && !state.busy) { radio.config(serial.copy(bits = it)) }
            Choice("Стоп-биты", serial.stop, listOf(1, 2), { "$it" }, Modifier.weight(1f),
                enabled = !state.connected && !state.busy) { radio.config(serial.copy(stop = it)) }
            Choice("Чётность", serial.parity, SerialParity.entries, { it.label }, Modifier.weight(1f),
                enabled = !state.connected && !state.busy) { radio.config(serial.copy(parity = it)) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // Timeout and poll values are in milliseconds, and only these fixed steps can be
            // chosen.
            Choice("Таймаут", serial.timeout, listOf(100L, 250L, 500L, 750L, 1_000L, 2_000L, 3_000L), { "$it мс" },
                Modifier.weight(1f), enabled = !state.connected && !state.busy)
            { radio.config(serial.copy(timeout = it)) }
            Choice("Опрос", serial.poll, listOf(500L, 750L, 1_000L, 2_000L, 5_000L), { "$it мс" },
                Modifier.weight(1f), enabled = !state.connected && !state.busy)
            { radio.config(serial.copy(poll = it)) }
        }
    }
}
