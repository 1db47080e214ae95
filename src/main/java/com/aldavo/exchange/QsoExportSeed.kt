/*
 * Builds the starting export form for a QSO draft and records where its frequency came from. from
 * uses the RF reading when it is marked Manual, or Calibrated with the current calibration
 * revision; otherwise it falls back to the VFO reading and flags any other valid RF reading as
 * stale. It also turns the start time into UTC date and time strings. originFor later judges an
 * edited form against this seed.
 */
package com.aldavo.exchange

import com.aldavo.domain.QsoDraft
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset

data class QsoExportSeed(
    val form: QsoExportForm,
    val origin: FrequencyOrigin?,
    val staleRf: Boolean
) {
    /**
     * The seeded origin is kept only while the edited frequency still equals the seeded one.
     * Example: seeded 14074000 as Calibrated, edited to 14074000 gives Calibrated, 14075000 gives
     * Manual. With no seeded origin, an unchanged frequency also gives Manual.
     */
    fun originFor(edited: QsoExportForm): FrequencyOrigin? {
        val frequencyHz = edited.frequencyHz ?: return null
        if (frequencyHz == form.frequencyHz) {
            origin?.let { return it }
        }
        return FrequencyOrigin.Manual
    }

    companion object {
        fun from(draft: QsoDraft, calibrationRevision: Long?): QsoExportSeed {
            val validRf = draft.rfHz?.takeIf(QsoExchange::validFrequency)
            val manualRf = validRf != null && draft.mapping == "Manual"
            // A null calibrationRevision never matches here, because the draft's calibration must
            // be non-null.
            val calibratedRf = validRf != null &&
                draft.mapping == "Calibrated" &&
                draft.calibration != null &&
                draft.calibration == calibrationRevision
            val frequencyHz = if (manualRf || calibratedRf) {
                validRf
            } else {
                draft.vfoHz?.takeIf(QsoExchange::validFrequency)
            }
            val origin = when {
                manualRf -> FrequencyOrigin.Manual
                calibratedRf -> FrequencyOrigin.Calibrated
                frequencyHz != null -> FrequencyOrigin.Vfo
                else -> null
            }
            // A start time of zero, a negative one or one rejected by validTime leaves both the
            // date and the time strings empty.
            val utc = draft.started
                .takeIf { it > 0L && QsoExchange.validTime(it) }
                ?.let { Instant.ofEpochMilli(it).atOffset(ZoneOffset.UTC) }
            return QsoExportSeed(
                form = QsoExportForm(
                    callsign = draft.callsign,
                    stationCallsign = draft.myCall,
                    date = utc?.toLocalDate()?.toString().orEmpty(),
                    time = utc?.format(utcTime).orEmpty(),
                    frequency = frequencyHz?.toString().orEmpty(),
                    rstSent = draft.rstTx.replace('N', '9', ignoreCase = true),
                    rstReceived = draft.rstRx.replace('N', '9', ignoreCase = true),
                    name = draft.values["HIS_NAME"].orEmpty(),
                    qth = draft.values["HIS_QTH"].orEmpty()
                ),
                origin = origin,
                // A valid RF reading that is neither manual nor matches the current calibration
                staleRf = validRf != null && !manualRf && !calibratedRf
            )
        }
    }
}
