/*
 * Maps audio tones to RF and back along one linear axis, returning null when out of range.
 */
package com.aldavo.rig

import kotlin.math.roundToLong

data class RfAxis(
    val baseHz: Long,
    val sign: Int,
    val revision: Long,
    val vfoHz: Long
) {
    /**
     * Example: base 7030000, sign -1, 600 Hz gives 7029400; an addExact overflow becomes null.
     */
    fun toRf(audioHz: Double) = takeIf { audioHz.isFinite() && audioHz in 0.0..6000.0 && sign in setOf(-1, 1) }
        ?.runCatching { Math.addExact(baseHz, (sign * audioHz).roundToLong()) }?.getOrNull()?.takeIf { it > 0L }
    fun toAudio(rfHz: Long) = takeIf { rfHz > 0L && sign in setOf(-1, 1) }
        ?.runCatching { Math.subtractExact(rfHz, baseHz).toDouble() * sign }?.getOrNull()?.takeIf { it in 0.0..6000.0 }
}
