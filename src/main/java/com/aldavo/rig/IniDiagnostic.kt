/*
 * Attaches a message to a line number; error is false unless set.
 */
package com.aldavo.rig

data class IniDiagnostic(val line: Int, val message: String, val error: Boolean = false)
