/*
 * Room DAO for receive sessions, their decoded segments and detected callsigns, plus per-profile
 * macros. Writes are suspend calls, while history, details and macros return Flows that Room
 * re-emits when the queried tables change. append puts one batch of segments, candidates and
 * preview text in a single transaction, so the batch is stored together or not at all.
 */
package com.aldavo.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
abstract class RxDao {
    @Insert
    abstract suspend fun start(session: RxSession)

    /**
     * A null reason is stored as NULL; an unknown id updates no row and raises no error.
     */
    @Query("UPDATE rx_sessions SET endUtc=:end,endReason=:reason WHERE id=:id")
    abstract suspend fun end(id: String, end: Long, reason: String?)

    @Insert
    abstract suspend fun segments(rows: List<DecodedSegment>)

    /**
     * This text is what history searches.
     */
    @Query("UPDATE rx_sessions SET lastPreview=:preview WHERE id=:id")
    abstract suspend fun preview(id: String, preview: String)

    /**
     * Every frequency column is overwritten at once, so passing null clears vfo, rf, tone or
     * calibration.
     */
    @Query("UPDATE rx_sessions SET vfoHz=:vfo,rfHz=:rf,toneHz=:tone,mapping=:mapping,calibration=:calibration,calibratedUtc=:utc WHERE id=:id")
    abstract suspend fun frequency(id: String, vfo: Long?, rf: Long?, tone: Int?, mapping: String, calibration: Long?, utc: Long)

    @Insert
    abstract suspend fun candidates(rows: List<DetectedCallsign>)

    /**
     * Matches by primary key, so the row must already be stored or nothing changes.
     */
    @Update
    abstract suspend fun confirm(row: DetectedCallsign)

    /**
     * % and _ inside needle act as wildcards. An empty needle matches every session whose
     * lastPreview is not NULL. Newest sessions come first.
     */
    @Transaction
    @Query("SELECT * FROM rx_sessions WHERE lastPreview LIKE '%' || :needle || '%' ORDER BY startedUtc DESC")
    abstract fun history(needle: String): Flow<List<SessionSummary>>

    /**
     * Emits null while no session has this id.
     */
    @Transaction
    @Query("SELECT * FROM rx_sessions WHERE id=:id")
    abstract fun details(id: String): Flow<SessionDetails?>

    @Query("DELETE FROM rx_sessions WHERE id=:id")
    abstract suspend fun delete(id: String)

    /**
     * pauseBeforeUtf8 is aliased to pause for MacroRow. Roles CQ, QRZ, TU, BTU come first in that
     * order, then all others, each group sorted by position; e.g. TU@0, CQ@2, other@1 gives CQ,
     * TU, other.
     */
    @Query(
        """
        SELECT profileId,id,name,body,pauseBeforeUtf8 pause,role,position
        FROM macros
        WHERE profileId=:profile
        ORDER BY CASE
        WHEN role='CQ' THEN 1
        WHEN role='QRZ' THEN 2
        WHEN role='TU' THEN 3
        WHEN role='BTU' THEN 4
        ELSE 5
        END,
        position ASC
        """,
    )
    abstract fun macros(profile: String): Flow<List<MacroRow>>

    /**
     * A row with a conflicting key replaces the stored macro.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun saveMacro(row: MacroRow)

    /**
     * Both profile and id must match.
     */
    @Query("DELETE FROM macros WHERE profileId=:profile AND id=:id")
    abstract suspend fun deleteMacro(profile: String, id: String)

    /**
     * Open so Room's generated subclass can wrap the body in one transaction.
     */
    @Transaction
    open suspend fun append(
        id: String,
        segments: List<DecodedSegment>,
        candidates: List<DetectedCallsign>,
        preview: String,
    ) {
        // Empty lists skip their insert calls.
        if (segments.isNotEmpty()) segments(segments)
        if (candidates.isNotEmpty()) candidates(candidates)
        // The preview is written even when both lists are empty.
        preview(id, preview)
    }

    // Sessions left open by a crash end at their last decoded segment, or at their start if none
    @Query("UPDATE rx_sessions SET endReason='APP_INTERRUPTED',endUtc=COALESCE((SELECT MAX(endUtc) FROM decoded_segments WHERE decoded_segments.sessionId=rx_sessions.id),startedUtc) WHERE endUtc IS NULL")
    abstract suspend fun closeInterruptedSessions()
}
