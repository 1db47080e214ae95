/*
 * CW sending: prepare a keying plan under an attempt id, send it, request a stop, and watch the
 * state.
 */
package com.aldavo.integration.radio

import com.aldavo.rig.KeyingPlan
import kotlinx.coroutines.flow.StateFlow

interface CwTransmission {
    val transmission: StateFlow<TxState>

    fun prepare(attemptId: String, plan: KeyingPlan): Boolean

    fun send(): Boolean

    fun requestStop()
}
