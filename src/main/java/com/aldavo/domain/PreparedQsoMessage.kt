/*
 * Holds one attempt's queued parts together with their keying plan.
 */
package com.aldavo.domain

import com.aldavo.rig.KeyingPlan

data class PreparedQsoMessage(
    val attempt: String,
    val sessionId: String,
    val queue: List<QueuePart>,
    val plan: KeyingPlan
)
