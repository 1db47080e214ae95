/*
 * Immutable UI state for radio control, holding the profile choice, serial settings, detected USB
 * radios, connection and keying flags, speed and a log.
 */
package com.aldavo.integration.radio

/**
 * Defaults give a disconnected start: no USB id or port, key line unchecked, transmit not allowed,
 * 20 wpm.
 */
data class RadioUi(
    val profiles: List<ProfileChoice>,
    val selected: ProfileChoice,
    val serial: SerialConfig,
    val devices: List<UsbRadio> = emptyList(),
    val usbId: Int? = null,
    val port: Int? = null,
    val message: String = "Выберите USB-интерфейс CAT",
    val connected: Boolean = false,
    val busy: Boolean = false,
    val preview: ProfilePreview? = null,
    val keyLine: ControlLine = ControlLine.RTS,
    val assertedOnMark: Boolean = true,
    val keyChecked: Boolean = false,
    val keyConfirmed: Boolean = false,
    val txAllowed: Boolean = false,
    val wpm: Int = 20,
    val log: List<String> = emptyList(),
    val txBlock: String = "Подключите CAT и проверьте Standard COM",
)
