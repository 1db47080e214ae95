/*
 * One key-down or key-up span in dot units, tied to a character number.
 */
package com.aldavo.rig

data class KeyingStep(val down: Boolean, val units: Int, val character: Int)
