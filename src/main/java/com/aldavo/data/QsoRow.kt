/*
 * Stores a QSO draft and its send queue as one Room row, flattening the draft's value map into a
 * JSON object string and the queue into a JSON array string. from builds the row, writing enums by
 * name. draft and parts reverse it, parsing the JSON and calling valueOf on the stored names. A
 * stored row only reads back while its stage, status and separator names still exist in their
 * enums, because valueOf throws on an unknown name.
 */
package com.aldavo.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.aldavo.domain.CwSeparator
import com.aldavo.domain.QsoDraft
import com.aldavo.domain.QsoStatus
import com.aldavo.domain.QueuePart
import com.aldavo.domain.Stage
import org.json.JSONArray
import org.json.JSONObject

/**
 * Room table qso_records, with separate indexes on the callsign and stage columns.
 */
@Entity(tableName = "qso_records", indices = [Index("callsign"), Index("stage")])
data class QsoRow(
    @PrimaryKey
    val id: String,
    val started: Long,
    val updated: Long,
    val callsign: String,
    val myCall: String,
    val rxSessionId: String?,
    val lastRx: String,
    val vfoHz: Long?,
    val signalRfHz: Long?,
    val toneHz: Int?,
    val mode: String?,
    val mapping: String,
    val calibration: Long?,
    val rstRx: String,
    val rstTx: String,
    val profile: String,
    val stage: String,
    val status: String,
    val values: String,
    val queue: String,
) {
    /**
     * Arguments are positional, so their order must match QsoDraft's constructor; signalRfHz fills
     * the draft's rfHz. Every value key is read with getString, so {"name":"X"} becomes
     * mapOf("name" to "X").
     */
    fun draft(): QsoDraft = QsoDraft(
        callsign,
        lastRx,
        signalRfHz,
        rstRx,
        rstTx,
        JSONObject(values).let { v -> v.keys().asSequence().associateWith(v::getString) },
        id,
        myCall,
        started,
        updated,
        rxSessionId,
        vfoHz,
        toneHz,
        mode,
        mapping,
        calibration,
        profile,
        Stage.valueOf(stage),
        QsoStatus.valueOf(status),
    )

    /**
     * Each element needs string keys body and before, else getString throws; "[]" yields an empty
     * list.
     */
    fun parts(): List<QueuePart> =
        JSONArray(queue).let { a ->
            (0 until a.length()).map { a.getJSONObject(it).let { o -> QueuePart(o.getString("body"), CwSeparator.valueOf(o.getString("before"))) } }
        }

    companion object {
        /**
         * The queue becomes objects like {"body":"TU","before":<separator name>}, kept in list
         * order.
         */
        fun from(draft: QsoDraft, queue: List<QueuePart>) = QsoRow(
            draft.id,
            draft.started,
            draft.updated,
            draft.callsign,
            draft.myCall,
            draft.rxSessionId,
            draft.lastRx,
            draft.vfoHz,
            draft.rfHz,
            draft.toneHz,
            draft.mode,
            draft.mapping,
            draft.calibration,
            draft.rstRx,
            draft.rstTx,
            draft.profile,
            draft.stage.name,
            draft.status.name,
            JSONObject(draft.values).toString(),
            JSONArray(queue.map { JSONObject().put("body", it.body).put("before", it.before.name) }).toString(),
        )
    }
}
