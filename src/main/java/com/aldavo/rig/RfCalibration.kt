/*
 * Builds a frequency calibration from two readings of the same known signal taken at VFO settings
 * 100 to 2000 Hz apart. Each reading yields an offset between the known RF and the frequency
 * implied by VFO, RIT and audio tone. The two offsets must agree within 30 Hz and stay within 2500
 * Hz, and their mean is stored. Entered pitch, display and RIT are checked against CAT only when
 * CAT reports them, and any failed check throws IllegalArgumentException with its message.
 */
package com.aldavo.rig

import kotlin.math.abs

data class RfCalibration(
    val rig: String,
    val route: String,
    val vfo: String,
    val sideband: CwSideband,
    val display: CwDisplay,
    val pitchHz: Int,
    val ritHz: Int,
    val offsetHz: Long,
    val revision: Long
) {
    companion object {
        fun verify(
            tuning: RfTuning,
            route: String,
            display: CwDisplay,
            pitchHz: Int,
            ritHz: Int,
            first: RfReference,
            second: RfReference,
            revision: Long
        ): RfCalibration {
            require(pitchHz in 200..1500 && ritHz in -9999..9999) {
                "Проверьте CW pitch и RIT"
            }
            require(tuning.pitchHz == null || tuning.pitchHz == pitchHz) {
                "CW pitch отличается от CAT"
            }
            require(tuning.display == null || tuning.display == display) {
                "CW FREQ DISPLAY отличается от CAT"
            }
            require(tuning.ritHz == null || tuning.ritHz == ritHz) {
                "RIT отличается от CAT"
            }
            // Both points must observe one signal, so only the VFO shift differs between them.
            require(first.knownRfHz == second.knownRfHz) {
                "Используйте один известный сигнал в обеих точках"
            }
            require(listOf(first, second).all {
                it.vfoHz in 1..100_000_000_000L &&
                    it.knownRfHz in 1..100_000_000_000L &&
                    it.audioHz in 200..3000
            }) { "Проверьте частоты сверки" }
            val separation = abs(first.vfoHz - second.vfoHz)
            // The audio tones must also differ by at least 80 Hz, so the two points are
            // distinguishable.
            require(separation in 100..2000 &&
                abs(first.audioHz - second.audioHz) >= 80
            ) {
                "Перестройте VFO на 100–2000 Гц, оставив тот же сигнал в полосе"
            }
            val zero =
                if (display == CwDisplay.Direct) {
                    pitchHz
                } else {
                    0
                }
            // Difference between the known RF and the frequency implied by VFO, RIT and audio tone
            fun offset(point: RfReference) =
                point.knownRfHz - point.vfoHz -
                    ritHz.toLong() -
                    tuning.sideband.sign *
                    (point.audioHz - zero)
            // Example: known 7030000, VFO 7029400, RIT 0, sign 1, audio 620, Direct pitch 600
            // gives 7030000 - 7029400 - 0 - 20 = 580.
            val firstOffset = offset(first)
            val secondOffset = offset(second)
            require(abs(firstOffset - secondOffset) <= 30L) {
                "Точки не совпали. Проверьте сигнал и полярность CW"
            }
            require(abs(firstOffset) <= 2500L &&
                abs(secondOffset) <= 2500L
            ) { "Слишком большое расхождение с VFO" }
            // Long division truncates toward zero, so offsets of 3 and 4 store 3.
            return RfCalibration(
                tuning.rig, route, tuning.vfo, tuning.sideband,
                display, pitchHz, ritHz,
                (firstOffset + secondOffset) / 2L,
                revision
            )
        }
    }
}
