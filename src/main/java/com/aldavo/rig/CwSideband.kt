/*
 * Maps the exact mode strings CW-U and CW-L to sidebands with sign +1 or -1; any other string, or
 * null, gives null.
 */
package com.aldavo.rig

enum class CwSideband(val sign: Int) {
    Upper(1),
    Lower(-1);

    companion object {
        fun from(mode: String?): CwSideband? = when (mode) {
            "CW-U" -> Upper
            "CW-L" -> Lower
            else -> null
        }
    }
}
