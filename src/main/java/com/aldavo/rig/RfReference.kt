/*
 * Holds one calibration reading: VFO setting, heard audio tone, and the known RF.
 */
package com.aldavo.rig

data class RfReference(val vfoHz: Long, val audioHz: Int, val knownRfHz: Long)
