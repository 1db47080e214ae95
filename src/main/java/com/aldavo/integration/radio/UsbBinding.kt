/*
 * Value type of vid, pid, iface and a nullable serial; equality compares all four.
 */
package com.aldavo.integration.radio

data class UsbBinding(
    val vid: Int,
    val pid: Int,
    val iface: Int,
    val serial: String?,
)
