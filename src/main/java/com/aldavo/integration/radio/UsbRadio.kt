/*
 * Radio entry of id, texts, ports and a permitted flag, compared field by field.
 */
package com.aldavo.integration.radio

data class UsbRadio(
    val id: Int,
    val title: String,
    val details: String,
    val ports: List<Int>,
    val permitted: Boolean,
)
