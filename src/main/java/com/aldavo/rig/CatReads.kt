/*
 * Sorts command bytes into a CatProtocol and splits one combined request into separate commands.
 * protocol first checks for one exact binary frame, then for a fixed set of printable ASCII reads,
 * and then for write acknowledgements, which count only when a rig is given; otherwise it returns
 * null.
 */
package com.aldavo.rig

import kotlin.text.Charsets

object CatReads {
    fun protocol(bytes: ByteArray, rig: NativeRig? = null): CatProtocol? {
        val yaesu = byteArrayOf(0, 0, 0, 0, 3)
        if (bytes.contentEquals(yaesu)) return CatProtocol.YaesuBinary
        val text = bytes.all { it in 32..126 }
        if (text && String(bytes, Charsets.US_ASCII) in ascii) return CatProtocol.Ascii
        val writeAcknowledgement =
            rig != null && String(bytes, Charsets.US_ASCII) in setOf("TX;", "ST;", "KP;", "OI;", if (rig == NativeRig.Ft710) "EX020118;" else "EX020115;")
        return if (writeAcknowledgement) CatProtocol.Ascii else null
    }

    fun commands(bytes: ByteArray): List<ByteArray> {
        val text = String(bytes, Charsets.US_ASCII)
        // Only the exact text VS;FT; is split; any other input comes back as a single entry.
        return if (text == "VS;FT;") {
            listOf("VS;".toByteArray(), "FT;".toByteArray())
        } else {
            listOf(bytes)
        }
    }

    private val ascii = setOf("FA;", "FB;", "MD0;", "MD;", "VS;", "FR;", "FT;", "ID;", "IF;")
}
