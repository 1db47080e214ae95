/*
 * Decides whether an RF axis can be built from the audio route, rig telemetry and a stored
 * calibration, returning either an axis or a reason it is unavailable. Checks run in a fixed
 * order: route, fresh telemetry, receive without split, metadata completeness, calibration
 * presence and match, value ranges, and finally the baseline itself.
 */
package com.aldavo.rig

object RfAxisMapper {
    fun resolve(
        route: String?,
        tuning: RfTuning?,
        calibration: RfCalibration?,
        now: Long
    ): RfAvailability {
        if (route == null) {
            return RfAvailability(null, "требуется активный USB Audio")
        }
        if (tuning == null || !tuning.fresh(now)) {
            return RfAvailability(null, "нет свежей CW-телеметрии")
        }
        // Split must be explicitly false, so an unknown split also blocks the axis.
        if (tuning.split != false || tuning.transmitting == true) {
            return RfAvailability(null, "требуется приём CW без SPLIT")
        }
        // When the rig reports native metadata, pitch, display and RIT must all be known before
        // anything is compared.
        if (tuning.nativeMetadata && (
                tuning.pitchHz == null || tuning.display == null ||
                    tuning.ritHz == null
                )
        ) {
            return RfAvailability(
                null,
                "CAT не подтвердил CW pitch, дисплей и RIT"
            )
        }
        if (calibration == null) {
            return RfAvailability(null, "выполните сверку частоты в DSP")
        }
        // CAT values that are null are skipped here, so only known values can invalidate the
        // calibration.
        if (calibration.rig != tuning.rig || calibration.route != route ||
            calibration.vfo != tuning.vfo ||
            calibration.sideband != tuning.sideband ||
            tuning.pitchHz != null && calibration.pitchHz != tuning.pitchHz ||
            tuning.display != null && calibration.display != tuning.display ||
            tuning.ritHz != null && calibration.ritHz != tuning.ritHz
        ) {
            return RfAvailability(null, "изменилась конфигурация сверки")
        }
        if (tuning.vfoHz !in 1..100_000_000_000L ||
            calibration.offsetHz !in -2500..2500 ||
            calibration.ritHz !in -9999..9999 ||
            calibration.pitchHz !in 200..1500
        ) {
            return RfAvailability(null, "частота или поправка вне диапазона")
        }
        // With a direct CW display the shown frequency already includes the pitch
        val zero = if (calibration.display == CwDisplay.Direct) {
            calibration.pitchHz
        } else {
            0
        }
        // RF frequency that corresponds to 0 Hz audio
        val baseline = tuning.vfoHz + calibration.offsetHz + calibration.ritHz -
            tuning.sideband.sign * zero
        // Requiring more than 6000 keeps every audio value from 0 to 6000 on positive RF for
        // either sign.
        if (baseline <= 6000L) {
            return RfAvailability(null, "частота вне диапазона шкалы")
        }
        return RfAvailability(
            RfAxis(
                baseline, tuning.sideband.sign, calibration.revision,
                tuning.vfoHz
            )
        )
    }
}
