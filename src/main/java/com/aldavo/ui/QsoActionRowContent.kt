/*
 * Lays out the active-QSO row: a weighted callsign column, an edit action that opens the station
 * dialog, and a status button with a dropdown of status items. Dialog, readiness and transmit
 * state come from the caller as State objects, so the row recomposes when they change.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.aldavo.domain.QsoDraft
import com.aldavo.integration.radio.active
import com.aldavo.integration.radio.TxState

@Composable
internal fun RowScope.QsoActionRowContent(
    editable: Boolean,
    dialogState: MutableState<String>,
    draft: QsoDraft,
    readyState: State<Boolean>,
    txState: State<TxState>,
    model: CompanionViewModel,
    ui: ReceiverUi
) {
    // Writing `dialog` writes back into the caller's MutableState, so the station dialog opens
    // wherever that state is read.
    var dialog by dialogState
    val ready by readyState
    val tx by txState

    Column(Modifier.weight(1f)) {
        Label("Активное QSO")
        CwText(draft.callsign.ifBlank { "—" }, 20, Design.accent, true)
    }

    Action(
        "Изменить",
        enabled = editable,
        fontSize = 11,
        compact = true,
        onClick = { dialog = "station" }
    )

    Spacer(Modifier.width(4.dp))

    var statusMenu by remember { mutableStateOf(false) }

    Box {
        // A draft with a blank id has no session, so a fixed label replaces its status title.
        val status = if (draft.id.isBlank()) {
            "Нет сеанса"
        } else {
            draft.status.title
        }

        // The status can't be changed while transmitting
        Action(
            "$status ▾",
            enabled = ready && !tx.active,
            fontSize = 11,
            compact = true,
            onClick = { statusMenu = true }
        )

        // Gating on `tx.active` hides an open menu when transmission starts but leaves
        // `statusMenu` true, so the menu shows again once transmission ends.
        DropdownMenu(
            expanded = statusMenu && !tx.active,
            onDismissRequest = { statusMenu = false }
        ) {
            StatusMenuItems(editable, draft, model, ui, onDismiss = { statusMenu = false })
        }
    }
}
