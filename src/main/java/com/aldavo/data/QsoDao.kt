/*
 * Room data access for QSO sessions and their events. Writes replace rows with equal keys.
 * Sessions and events are either observed as Flows that re-emit on table changes or fetched once
 * by suspend queries.
 */
package com.aldavo.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao interface QsoDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun save(row: QsoRow)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun add(event: QsoEvent)
    @Query("SELECT * FROM qso_sessions ORDER BY startUtcMs DESC") fun sessions(): Flow<List<QsoRow>>
    @Query("SELECT * FROM qso_events WHERE sessionId=:id ORDER BY utcMs") fun events(id: String): Flow<List<QsoEvent>>
    /**
     * Matches with LIKE, so call may hold % or _ wildcards; returns the most recently started
     * match, or null.
     */
    @Query("SELECT * FROM qso_sessions WHERE callsign LIKE :call ORDER BY startUtcMs DESC LIMIT 1") suspend fun latest(call: String): QsoRow?
    @Query("SELECT * FROM qso_sessions WHERE status='Started' LIMIT 1") suspend fun active(): QsoRow?
    @Query("SELECT COUNT(*) FROM qso_sessions") suspend fun count(): Int
    /**
     * This overload picks the most recently updated session rather than the most recently started
     * one.
     */
    @Query("SELECT * FROM qso_sessions ORDER BY updatedUtcMs DESC LIMIT 1") suspend fun latest(): QsoRow?
    @Query("UPDATE qso_sessions SET status = 'Interrupted' WHERE status='Started'") suspend fun recoverInterrupted(now: Long)
}
