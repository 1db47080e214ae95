/*
 * Holds CW pitch and RIT in hertz plus a CwDisplay, each nullable.
 */
package com.aldavo.rig

data class CatRfSettings(val pitchHz: Int?, val display: CwDisplay?, val ritHz: Int?) {
}
