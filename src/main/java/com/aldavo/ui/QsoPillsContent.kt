/*
 * Adds one pill per known QSO value: RF frequency (marked manual when mapping is "Manual",
 * approximate otherwise), tuning frequency and mode; a null field adds no pill.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import com.aldavo.domain.QsoDraft

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.QsoPillsContent(draft: QsoDraft) {
    if (draft.rfHz != null) {
        Pill(
            (if (draft.mapping == "Manual") "RF вручную " else "≈ RF ") +
                liveRfDisplay(draft.rfHz) + " MHz"
        )
    }
    if (draft.vfoHz != null) {
        Pill("Настройка · " + liveRfDisplay(draft.vfoHz) + " MHz")
    }
    draft.mode?.let { Pill(it) }
}
