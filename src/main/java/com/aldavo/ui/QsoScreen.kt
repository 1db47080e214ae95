/*
 * Builds the QSO page, the status menu items, the TX banner and the TX dock. QsoScreen folds the
 * coordinator's readiness and the radio's transmission state into one editable flag, which gates
 * the macro buttons and queue edits. Macros append their bodies to the queue. Each queue part is
 * edited, moved or removed by index through the view model. The station dialog writes back through
 * editQso. TxDock runs the sending path: prepareMessage, then a preview of the prepared plan while
 * the coordinator's preview flag is set, then confirm, with requestStop while a transmission is
 * active.
 */
package com.aldavo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.aldavo.data.ExportStatus
import com.aldavo.data.QsoExportAttempt
import com.aldavo.domain.CwMacro
import com.aldavo.domain.CwSeparator
import com.aldavo.domain.QsoDraft
import com.aldavo.domain.QsoStatus
import com.aldavo.integration.radio.TxState
import com.aldavo.integration.radio.active

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun QsoScreen(
    ui: ReceiverUi,
    qso: QsoDraft,
    macros: List<CwMacro>,
    model: CompanionViewModel,
    macroConfig: () -> Unit,
    export: () -> Unit,
    exportStatus: QsoExportAttempt?,
    canExport: Boolean,
    showInLog: (QsoExportAttempt) -> Unit
) {
    // Names the open dialog and survives recreation; only "station" opens one here, and setting it
    // back to blank closes it.
    val dialog = rememberSaveable { mutableStateOf("") }
    val ready = model.qsoCoordinator.ready.collectAsStateWithLifecycle()
    val tx = model.radio.transmission.collectAsStateWithLifecycle()
    val queue = model.queue.collectAsStateWithLifecycle()
    // Edits are refused by the coordinator until it is ready and while transmitting.
    val editable = ready.value && !tx.value.active
    PageColumn {
        Panel(spacing = 8.dp) {
            Row(verticalAlignment = Alignment.CenterVertically) { QsoActionRowContent(editable, dialog, qso, ready, tx, model, ui) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { QsoPillsContent(qso) }
        }
        Between {
            Label("Макросы · ${ui.settings.macroProfile}")
            Action("Настроить", look = ButtonLook.Text, fontSize = 11, compact = true, onClick = macroConfig)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each macro button appends its body to the queue; all of them share the editable
            // flag, so none work while transmitting.
            macros.forEach { Action(it.name, look = ButtonLook.Secondary, enabled = editable, fontSize = 11, compact = true) { model.addToQueue(it.body) } }
        }
        Between { TxQueueRow(editable, model, queue) }
        // Parts are addressed by index, so every edit below copies the current part and replaces
        // the one at that position.
        queue.value.forEachIndexed { index, part ->
            Panel(padding = 8.dp, spacing = 6.dp) {
                // The first part's separator is never keyed, so it has no choice.
                if (index > 0) Choice(null, part.before, CwSeparator.entries, { it.title }, enabled = editable, compact = true) {
                    model.editQueue(index, part.copy(before = it))
                }
                // Each part's text is capped at 256 characters before it reaches the view model.
                CwField("Часть ${index + 1}", part.body, { model.editQueue(index, part.copy(body = it.take(256))) })
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // changeQueue takes an offset: -1 and 1 for the arrows, 0 for delete. The up
                    // arrow is off at the first index and the down arrow at the last, so these
                    // buttons never ask to move a part past either end.
                    Action("↑", look = ButtonLook.Control, enabled = editable && index > 0, fontSize = 11, compact = true) { model.changeQueue(index, -1) }
                    Action("↓", look = ButtonLook.Control, enabled = editable && index < queue.value.lastIndex, fontSize = 11, compact = true) { model.changeQueue(index, 1) }
                    Action("Удалить", look = ButtonLook.Text, enabled = editable, fontSize = 11, compact = true) { model.changeQueue(index, 0) }
                }
            }
        }
        Action("Экспорт QSO", Modifier.fillMaxWidth(), ButtonLook.Secondary, canExport && qso.id.isNotBlank(), onClick = export)
        exportStatus?.let { attempt ->
            CwText(attempt.label, 12, if (attempt.result == ExportStatus.Imported) Design.good else Design.muted)
            if (attempt.result == ExportStatus.Imported) {
                Action("Показать в журнале", Modifier.fillMaxWidth(), ButtonLook.Control) { showInLog(attempt) }
            }
        }
    }
    if (dialog.value == "station") StationDialog(qso, model) { dialog.value = "" }
}

@Composable
private fun StationDialog(qso: QsoDraft, model: CompanionViewModel, close: () -> Unit) {
    // The dialog edits a local copy taken when it is first composed; later changes to qso don't
    // reach it while it stays open, and nothing is written until Save.
    var edit by remember { mutableStateOf(qso) }
    DialogPanel("Корреспондент", close) {
        // Trimmed on every keystroke, so a trailing space disappears as soon as it is typed;
        // spaces can only be inserted between characters.
        CwField("Позывной", edit.callsign, { edit = edit.copy(callsign = it.trim().uppercase()) })
        CwField("RST TX", edit.rstTx, { edit = edit.copy(rstTx = it.trim().uppercase()) })
        CwField("RST RX", edit.rstRx, { edit = edit.copy(rstRx = it.trim().uppercase()) })
        // These fields go into the values map under fixed keys, unmodified; clearing one stores an
        // empty string rather than removing the key.
        for ((key, label) in listOf("HIS_NAME" to "Имя", "HIS_QTH" to "QTH", "EXCHANGE" to "Обмен", "SERIAL" to "Номер")) {
            CwField(label, edit.values[key].orEmpty(), { edit = edit.copy(values = edit.values + (key to it)) })
        }
        Action("Сохранить", Modifier.fillMaxWidth(), ButtonLook.Primary) {
            // Status and other fields stay as the live draft has them. The copy's values win key
            // by key, so a key changed elsewhere since the dialog opened is put back to its old
            // value.
            model.editQso { it.copy(callsign = edit.callsign, rstTx = edit.rstTx, rstRx = edit.rstRx, values = it.values + edit.values) }
            close()
        }
    }
}

@Composable
internal fun StatusMenuItems(editable: Boolean, draft: QsoDraft, model: CompanionViewModel, ui: ReceiverUi, onDismiss: () -> Unit) {
    // One item per QsoStatus entry; the current status is highlighted, and picking any item, the
    // current one included, sets it and closes the menu.
    QsoStatus.entries.forEach { status ->
        DropdownMenuItem(
            text = { CwText(status.title, 13, if (status == draft.status) Design.accent else Design.text) },
            enabled = editable,
            onClick = {
                model.editQso { it.copy(status = status) }
                onDismiss()
            }
        )
    }
}

@Composable
internal fun TxActiveBanner(tx: TxState, stop: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(ButtonLook.Stop.fill).padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Character progress shows only while Transmitting; any other state shows the stopping
        // text and disables Stop.
        CwText(if (tx is TxState.Transmitting) "TX · ${tx.character} / ${tx.total}" else "TX · остановка", 12, ButtonLook.Stop.ink, true, Modifier.weight(1f))
        Action("Стоп", look = ButtonLook.Stop, enabled = tx is TxState.Transmitting, fontSize = 11, compact = true, onClick = stop)
    }
}

@Composable
internal fun TxDock(model: CompanionViewModel, tx: TxState, onQsoPage: Boolean) {
    val coordinator = model.qsoCoordinator
    val message by coordinator.message.collectAsStateWithLifecycle()
    val preview by coordinator.preview.collectAsStateWithLifecycle()
    val error by coordinator.preparationError.collectAsStateWithLifecycle()
    Panel(padding = 10.dp, spacing = 6.dp, background = Design.cardRaised) {
        error?.let {
            Between {
                CwText(it, 12, Design.warning, modifier = Modifier.weight(1f))
                Action("✕", look = ButtonLook.Text, fontSize = 11, compact = true, onClick = coordinator::clearError)
            }
        }
        // A local copy lets the null check below smart-cast, which the delegated property can't.
        val prepared = message
        // Order matters: an active transmission shows Stop on every page, and only after that does
        // the page check hide the rest.
        when {
            tx.active -> Action("Стоп TX", Modifier.fillMaxWidth(), ButtonLook.Stop, tx is TxState.Transmitting, onClick = model.radio::requestStop)
            !onQsoPage -> {}
            preview && prepared != null -> {
                CodePreview(prepared.plan.text)
                // Integer division truncates to whole seconds, so 2_900_000_000 ns shows as 2 s.
                CwText("${prepared.plan.wpm} WPM · ${prepared.plan.characters} зн. · ${prepared.plan.durationNanos / 1_000_000_000} с", 11, Design.muted)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Action("Отмена", Modifier.weight(1f), ButtonLook.Secondary, onClick = coordinator::cancelPreview)
                    // The block condition goes in as a lambda, so txBlock is read from the radio
                    // state when the coordinator invokes it, not captured at click time.
                    Action("Передать", Modifier.weight(1f), ButtonLook.Primary) { coordinator.confirm(model.radio) { model.radio.ui.value.txBlock } }
                }
            }
            else -> Action("Подготовить", Modifier.fillMaxWidth(), ButtonLook.Primary, onClick = model::prepareMessage)
        }
    }
}
