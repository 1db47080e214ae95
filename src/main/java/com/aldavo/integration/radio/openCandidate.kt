package com.aldavo.integration.radio

import android.hardware.usb.UsbDevice

import java.io.IOException

import kotlin.jvm.internal.Ref

suspend fun RadioController.openCandidate(candidate: Ref.ObjectRef<Cp210xPort?>, device: UsbDevice, current: RadioUi) {
    // The port goes into the reference before the check, so callers can still close it if the
    // check throws.
    candidate.element = Cp210xPort.open(manager, device, 1, current.serial, true)
    val opened = requireNotNull(candidate.element)
    // Drive the key line to its idle level and make sure it reads back that way
    opened.setLine(current.keyLine, !current.assertedOnMark)
    // The read-back level must differ from the asserted level, or the port is rejected.
    if (opened.lineState(current.keyLine) == current.assertedOnMark) throw IOException("Standard COM: уровень покоя не подтверждён")
}
