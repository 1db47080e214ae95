/*
 * Converts the raw bytes of a rig reply field into a BigInteger using one of several encodings:
 * ASCII decimal text, two's-complement binary in either byte order, BCD in either byte order with
 * or without a sign byte, or a sign-and-magnitude form. Malformed input fails a require and throws
 * IllegalArgumentException.
 */
package com.aldavo.rig

import java.math.BigInteger

enum class ValueFormat {
    Text,
    BinL,
    BinB,
    BcdLU,
    BcdLS,
    BcdBU,
    BcdBS,
    Yaesu;

    fun decode(bytes: ByteArray): BigInteger = when (this) {
        Text -> {
            val digits = bytes.toString(Charsets.US_ASCII)
            require(digits.matches(Regex("[+-]?[0-9]+")))
            BigInteger(digits)
        }
        // Reversing puts little-endian bytes into the big-endian two's-complement order that
        // BigInteger expects.
        BinL -> BigInteger(bytes.reversedArray())
        BinB -> BigInteger(bytes)
        Yaesu -> {
            // The top bit of the first byte carries the sign; the rest is the magnitude.
            val copy = bytes.copyOf()
            val negative = copy[0] < 0
            copy[0] = (copy[0].toInt() and 0x7f).toByte()
            BigInteger(if (negative) -1 else 1, copy)
        }
        else -> {
            val source = if (this == BcdLU || this == BcdLS) bytes.reversedArray() else bytes
            val signed = this == BcdLS || this == BcdBS
            // Signed BCD uses a leading sign byte of 0x00 or 0xFF.
            require(!signed || source[0].toInt() == 0 || source[0].toInt() == -1)
            var out = BigInteger.ZERO
            // Each byte holds two decimal digits, so the total shifts by 100 per byte: BcdBU bytes
            // 0x12 0x34 give 12, then 1234. A signed form skips its sign byte, so BcdBS 0xFF 0x05
            // gives -5.
            for (i in (if (signed) 1 else 0) until source.size) {
                val high = (source[i].toInt() and 0xff) shr 4
                val low = source[i].toInt() and 0x0f
                require(high <= 9 && low <= 9)
                out = out.multiply(BigInteger.valueOf(100)).add(BigInteger.valueOf((high * 10 + low).toLong()))
            }
            if (signed && source[0] < 0) out.negate() else out
        }
    }
}
