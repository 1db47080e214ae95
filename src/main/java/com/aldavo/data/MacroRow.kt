/*
 * Room row storing a macro body, keyed by profile, id and stage together.
 */
package com.aldavo.data

import androidx.room.Entity

@Entity(tableName = "macro_overrides", primaryKeys = ["profile", "id", "stage"])
data class MacroRow(
    val profile: String,
    val id: String,
    val name: String,
    val stage: String,
    val body: String
)
