package com.aldavo.integration.radio

import kotlin.jvm.internal.Ref

/**
 * Closes the working port with the same null-safe path as closeCandidate.
 */
suspend fun closeOpened(opened: Ref.ObjectRef<Cp210xPort?>) = closeCandidate(opened)
