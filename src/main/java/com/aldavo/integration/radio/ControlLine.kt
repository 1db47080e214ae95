/*
 * DTR and RTS with their bits in CP210x line-state masks.
 */
package com.aldavo.integration.radio

enum class ControlLine(val bit: Int) { DTR(1), RTS(2) }
