package com.aldavo.integration.radio

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext

suspend fun RadioController.releaseAndClose(opened: Ref.ObjectRef<Cp210xPort?>) {
    // Transmission and the key check must finish before the key port is released. The serial port
    // closes last, on the IO dispatcher.
    stopWithReason("CAT недоступен")
    txJob?.join()
    keyCheckJob?.cancelAndJoin()
    releaseKeyPort()
    withContext(Dispatchers.IO) { closeOpened(opened) }
}
