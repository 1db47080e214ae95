package com.aldavo.integration.radio

import kotlin.jvm.internal.Ref

/**
 * Does nothing when no port was ever stored in the reference.
 */
suspend fun closeCandidate(candidate: Ref.ObjectRef<Cp210xPort?>) = candidate.element?.close()
