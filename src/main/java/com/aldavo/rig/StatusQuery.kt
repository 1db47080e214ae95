package com.aldavo.rig

internal class StatusQuery(
    val command: ByteArray,
    val length: Int?,
    val end: ByteArray?,
    val validate: ReplyMask?,
    val values: List<NumericValue>,
    val flags: List<ReplyFlag>,
    val line: Int,
) {
    // Text commands end in ';'; anything else is shown as hex bytes.
    val display: String
        get() = if (command.last() == 0x3b.toByte()) String(command, Charsets.US_ASCII)
        else command.joinToString(" ") { "%02X".format(it) }
}
