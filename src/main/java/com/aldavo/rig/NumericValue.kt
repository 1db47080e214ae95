/*
 * Decodes a numeric field from a reply frame, scales it by multiply and add, and rounds half-even
 * to a whole Long.
 */
package com.aldavo.rig

import java.math.BigDecimal
import java.math.RoundingMode

class NumericValue(
    val offset: Int,
    val length: Int,
    val format: ValueFormat,
    val multiply: BigDecimal,
    val add: BigDecimal,
    val parameter: String,
) {
    fun decode(frame: ByteArray): Long {
        require(frame.size >= offset + length)
        val raw = format.decode(frame.copyOfRange(offset, offset + length))
        // longValueExact throws if the rounded result does not fit in a Long.
        return BigDecimal(raw).multiply(multiply).add(add)
            .setScale(0, RoundingMode.HALF_EVEN).longValueExact()
    }
}
