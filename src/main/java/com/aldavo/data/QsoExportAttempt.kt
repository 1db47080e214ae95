/*
 * Row recording one export attempt of a session to a target, with its status kept as text and read
 * back as an ExportStatus and a label.
 */
package com.aldavo.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "qso_export_attempts",
    indices = [Index("sessionId"), Index("status"), Index("createdAtUtc")],
)
data class QsoExportAttempt(
    @PrimaryKey val id: String,
    val sessionId: String,
    val targetApp: String,
    val createdAtUtc: Long,
    val updatedAtUtc: Long,
    val status: String,
    val targetQsoId: Long? = null,
    val deleted: Boolean = false,
) {
    /**
     * Throws if the stored status text is not an ExportStatus constant name.
     */
    internal val result get() = ExportStatus.valueOf(status)

    internal val label get() = if (deleted) "Запись удалена в R8 Station" else result.label
}
