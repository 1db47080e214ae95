package com.aldavo.integration.radio

import android.hardware.usb.UsbDevice

import kotlin.jvm.internal.Ref

/**
 * The port goes into the shared reference so closeOpened can release it later.
 */
suspend fun RadioController.openPort(opened: Ref.ObjectRef<Cp210xPort?>, device: UsbDevice, port: Int, current: RadioUi) { opened.element=Cp210xPort.open(manager, device, port, current.serial) }
