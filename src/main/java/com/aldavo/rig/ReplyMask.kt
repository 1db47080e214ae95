/*
 * Tests whether a frame's leading bytes, masked bitwise, equal the expected bits, so longer frames
 * can still match.
 */
package com.aldavo.rig

class ReplyMask(val mask: ByteArray, val bits: ByteArray) {
    val size: Int get() = mask.size
    fun matches(frame: ByteArray): Boolean {
        if (frame.size < size) return false
        for (i in mask.indices) {
            if ((frame[i].toInt() and mask[i].toInt()).toByte() != bits[i]) return false
        }
        return true
    }
}
