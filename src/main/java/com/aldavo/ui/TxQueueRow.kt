/*
 * Shows a TX queue label and a compact text button that clears the model's queue.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.aldavo.domain.QueuePart

/** Контент строки «Очередь TX». */
@Composable
internal fun RowScope.TxQueueRow(editable: Boolean, model: CompanionViewModel, queue: State<List<QueuePart>>) {
    Label("Очередь TX")
    // Enabled only while editable and the queue is non-empty; reading queue.value here recomposes
    // the row when the list changes.
    Action("Очистить", look = ButtonLook.Text, enabled = editable && queue.value.isNotEmpty(), fontSize = 11, compact = true) {
        model.clearQueue()
    }
}
