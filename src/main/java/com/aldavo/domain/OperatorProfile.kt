/*
 * Moves operator identity between a stored profile and a QSO draft: applyTo writes it into the
 * draft's myCall and variables, and fromDraft reads it back.
 */
package com.aldavo.domain

data class OperatorProfile(
    val callsign: String = "",
    val name: String = "",
    val qth: String = "",
    val rig: String = "",
    val antenna: String = ""
) {
    fun applyTo(draft: QsoDraft) = draft.copy(
        myCall = callsign,
        values = draft.values + mapOf(
            "MY_NAME" to name,
            "MY_QTH" to qth,
            "RIG" to rig,
            "ANT" to antenna
        )
    )

    companion object {
        // Falls back to NAME and QTH when the MY_ keys are absent, the same fallback render uses.
        fun fromDraft(draft: QsoDraft) = OperatorProfile(
            callsign = draft.myCall,
            name = draft.values["MY_NAME"] ?: draft.values["NAME"] ?: "",
            qth = draft.values["MY_QTH"] ?: draft.values["QTH"] ?: "",
            rig = draft.values["RIG"].orEmpty(),
            antenna = draft.values["ANT"].orEmpty()
        )
    }
}
