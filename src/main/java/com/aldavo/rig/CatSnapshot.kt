/*
 * Groups frequencies in hertz, VFO, mode, and transmit and split flags; each may be null.
 */
package com.aldavo.rig

data class CatSnapshot(
    val frequencyHz: Long?,
    val frequencyAHz: Long?,
    val frequencyBHz: Long?,
    val vfo: String?,
    val mode: String?,
    val transmitting: Boolean?,
    val split: Boolean?,
) {
}
