/*
 * Room access to export attempts: rows are inserted, updated by id once an outcome is known, and
 * swept from Pending to Unknown in bulk, while latest streams every row newest first.
 */
package com.aldavo.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface QsoExportDao {
    /**
     * A duplicate id makes the insert fail instead of replacing the existing row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(row: QsoExportAttempt)

    @Query("SELECT * FROM qso_export_attempts WHERE id = :id")
    suspend fun get(id: String): QsoExportAttempt?

    @Query(
        """
        UPDATE qso_export_attempts
        SET status = :status,
            targetQsoId = COALESCE(:targetId, targetQsoId),
            deleted = deleted OR :deleted,
            updatedAtUtc = :utc
        WHERE id = :id
        """,
    )
    /**
     * A null targetId keeps the stored id, and deleted can be set to true but never cleared back
     * to false.
     */
    suspend fun complete(id: String, status: String, targetId: Long?, utc: Long, deleted: Boolean)

    @Query(
        """
        UPDATE qso_export_attempts
        SET status = 'Unknown',
            updatedAtUtc = :utc
        WHERE status = 'Pending'
        """,
    )
    suspend fun recover(utc: Long)

    @Query("SELECT * FROM qso_export_attempts ORDER BY createdAtUtc DESC")
    fun latest(): Flow<List<QsoExportAttempt>>
}
