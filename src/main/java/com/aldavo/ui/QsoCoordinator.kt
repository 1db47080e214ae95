/*
 * Holds one QSO draft and its queue of parts in memory, publishes them as state flows, and writes
 * every change to Room through one unbounded channel. A single coroutine drains that channel in
 * send order. The init coroutine first recovers interrupted rows and loads the active QSO, or
 * migrates a legacy draft; only then does it set ready and start draining. Edits are ignored
 * before ready, while a transmission is started, and while reply is switching drafts. Sending goes
 * prepare, then confirm, then report: the Confirmed event is written before the plan reaches the
 * radio, and report records the outcome only for the started attempt.
 */
package com.aldavo.ui

import androidx.room.withTransaction
import com.aldavo.data.QsoDao
import com.aldavo.data.QsoEvent
import com.aldavo.data.QsoRow
import com.aldavo.data.RxDatabase
import com.aldavo.data.SettingsStore
import com.aldavo.domain.DecoderSettings
import com.aldavo.domain.MacroComposer
import com.aldavo.domain.PreparedQsoMessage
import com.aldavo.domain.QsoDraft
import com.aldavo.domain.QsoStatus
import com.aldavo.domain.QueuePart
import com.aldavo.domain.Stage
import com.aldavo.integration.radio.CwTransmission
import com.aldavo.integration.radio.TxReport
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Commits QSO rows in order and sends RF only after the Confirmed event is saved. */
class QsoCoordinator(
    private val db: RxDatabase,
    private val scope: CoroutineScope,
    settings: SettingsStore,
    private val error: (String) -> Unit,
) {
    internal val dao = db.qso()
    /**
     * Each task runs alone inside its own database transaction, in the order it was sent;
     * UNLIMITED capacity lets non-suspending callers use trySend without waiting.
     */
    private val changes = Channel<suspend (QsoDao) -> Unit>(Channel.UNLIMITED)
    private val draft = MutableStateFlow(QsoDraft())
    val current: StateFlow<QsoDraft> = draft.asStateFlow()
    private val queueState = MutableStateFlow<List<QueuePart>>(emptyList())
    val queue: StateFlow<List<QueuePart>> = queueState.asStateFlow()
    val sessions = dao.sessions().stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Edits that keep the same id do not restart the DAO query; flatMapLatest drops the flow for
     * the previous id when the id changes.
     */
    val events = current.map { it.id }.distinctUntilChanged()
        .flatMapLatest(dao::events).stateIn(scope, SharingStarted.WhileSubscribed(5000), emptyList())
    val message = MutableStateFlow<PreparedQsoMessage?>(null)
    val preview = MutableStateFlow(false)
    val preparationError = MutableStateFlow<String?>(null)
    private val initialized = MutableStateFlow(false)
    val ready = initialized.asStateFlow()
    /**
     * Holds the message whose attempt the radio accepted; while it is set, locked() makes every
     * editing method return early, and report or a failed send clears it.
     */
    private var started: PreparedQsoMessage? = null
    private var confirming = false
    private var switching = false

    init { scope.launch {
        try {
            // Recovery runs before active() is read, so the lookup sees the recovered rows.
            dao.recoverInterrupted(System.currentTimeMillis())
            val active = dao.active()
            if (active != null) activate(active.draft(), active.parts())
            else {
                // The settings draft is consulted only when the table is empty; otherwise the
                // empty QsoDraft makes the next check skip the migration.
                val legacy = if (dao.count() == 0) settings.readDraft() else QsoDraft()
                if (legacy != QsoDraft()) {
                    // Legacy drafts: the value kept in rfHz moves to vfoHz.
                    val created = create(
                        legacy.copy(rfHz = null, vfoHz = legacy.rfHz),
                        settings.values.first().macroProfile,
                    )
                    // Saved directly because the channel is not drained until after init finishes.
                    dao.save(QsoRow.from(created, emptyList()))
                    activate(created, emptyList())
                }
            }
        } catch (failure: Exception) {
            // Cancellation is rethrown so that cancelling the scope still stops this coroutine.
            if (failure is CancellationException) throw failure
            error("Не удалось восстановить локальные QSO.")
        }
        // Set even after a failed recovery, so the UI is not blocked; tasks sent from then on
        // queue up until the loop below starts.
        initialized.value = true
        // A failing task reports an error and the loop moves on to the next task, so one bad write
        // does not stop later ones.
        for (task in changes) try { db.withTransaction { task(dao) } } catch (failure: Exception) {
            if (failure is CancellationException) throw failure
            error("Не удалось записать локальное QSO.")
        }
    } }

    private fun locked() = started != null
    private fun activate(value: QsoDraft, parts: List<QueuePart>) {
        draft.value = value
        queueState.value = parts
    }

    private fun persist(value: QsoDraft, parts: List<QueuePart>) {
        val row = QsoRow.from(value, parts)
        changes.trySend { it.save(row) }
    }

    /**
     * Tasks run in order, so the marker completes only after every task sent before it has run or
     * failed. Because the loop starts after init, this also waits for initialization.
     */
    private suspend fun flush() {
        val done = CompletableDeferred<Unit>()
        changes.send { done.complete(Unit) }
        done.await()
    }

    fun reply(call: String, text: String, context: QsoDraft, settings: DecoderSettings) {
        // There is no ready check here, because the flush below suspends until the drain loop is
        // running.
        if (locked() || switching) return
        cancelPreview(); switching = true
        scope.launch {
            try {
                flush()
                // The stored row is looked up only when the current draft is not already the
                // in-progress QSO for this call.
                val existing = if (draft.value.callsign == call &&
                    draft.value.status == QsoStatus.InProgress) null else dao.latest(call)
                val now = System.currentTimeMillis()
                // The stored row wins; failing that, the current draft is reused if it is in
                // progress and has the same or a blank callsign. Example: an in-progress draft
                // with a blank callsign and no stored row for "X" becomes X's QSO.
                val base = existing?.draft() ?: draft.value.takeIf {
                    it.status == QsoStatus.InProgress &&
                        (it.callsign == call || it.callsign.isBlank())
                } ?: QsoDraft()
                // lastRx keeps only the last 500 characters of the received text.
                val exchange = text.takeLast(500)
                val snapshotSession = base.rxSessionId ?: context.rxSessionId
                // Word boundaries make "CQ DX" match while "CQX" does not; a match moves the stage
                // to Answer, and otherwise the stage is kept.
                val answeredCq = Regex("""\bCQ\b""").containsMatchIn(text)
                val next = forOperator(base.copy(
                    callsign = call,
                    lastRx = exchange,
                    rfHz = context.rfHz,
                    updated = now,
                    rxSessionId = snapshotSession,
                    vfoHz = context.vfoHz,
                    toneHz = context.toneHz,
                    mode = context.mode,
                    mapping = context.mapping,
                    calibration = context.calibration,
                    stage = if (answeredCq) Stage.Answer else base.stage,
                    status = QsoStatus.InProgress,
                ), settings)
                // The current queue is carried over only when base is the current draft, meaning
                // it has a non-blank, equal id; otherwise a fresh draft starts with no parts.
                val parts = existing?.parts() ?: queue.value
                    .takeIf { base.id.isNotBlank() && base.id == draft.value.id }
                    .orEmpty()
                activate(next, parts)
                val reply = exchange.takeIf { it.isNotBlank() }?.let {
                    QsoEvent(UUID.randomUUID().toString(), next.id, null, "RX",
                        now, it)
                }
                val row = QsoRow.from(next, parts)
                // The row and the RX event go in one task, so they commit in one transaction.
                changes.trySend { dao -> dao.save(row); reply?.let { dao.add(it) } }
            } catch (failure: Exception) {
                if (failure is CancellationException) throw failure
                error("Не удалось открыть QSO корреспондента.")
            } finally { switching = false }
        }
    }
    fun edit(settings: DecoderSettings, change: (QsoDraft) -> QsoDraft) {
        if (!ready.value || locked() || switching) return
        cancelPreview()
        val now = System.currentTimeMillis()
        val value = draft.value
        // When both the old and the new status are not InProgress, only an id is ensured and
        // operator defaults are not reapplied, so a finished QSO keeps its values.
        val edited = change(value).copy(updated = now)
        val updated = if (value.status != QsoStatus.InProgress &&
            edited.status != QsoStatus.InProgress)
            create(edited, settings.macroProfile) else forOperator(edited, settings)
        draft.value = updated
        persist(updated, queue.value)
    }
    fun changeQueue(settings: DecoderSettings, change: (List<QueuePart>) -> List<QueuePart>) {
        if (!ready.value || locked() || switching) return
        // The comparison happens after the cap, so a change that only adds past 50 parts is a
        // no-op and does not cancel the preview.
        val updated = change(queue.value).take(50)
        if (updated == queue.value) return
        cancelPreview()
        val now = System.currentTimeMillis()
        val base = draft.value.copy(updated = now)
        // As in edit, operator defaults are applied again only to a QSO in progress.
        val updatedDraft = if (base.status != QsoStatus.InProgress) create(base, settings.macroProfile)
            else forOperator(base, settings)
        activate(updatedDraft, updated)
        persist(updatedDraft, updated)
    }
    fun new(settings: DecoderSettings) {
        if (!ready.value || locked() || switching) return
        cancelPreview()
        activate(forOperator(QsoDraft(), settings), emptyList())
        persist(draft.value, emptyList())
    }
    fun reopen(row: QsoRow, settings: DecoderSettings) {
        if (!ready.value || locked() || switching) return
        cancelPreview(); activate(row.draft(), row.parts())
        // Status is compared as a string. Completed rows are only loaded and not rewritten; any
        // other row is set back to InProgress through edit, which persists it.
        if (row.status != "Completed") edit(settings) {
            it.copy(status = QsoStatus.InProgress)
        }
    }
    fun prepare(settings: DecoderSettings, wpm: Int) {
        if (!ready.value || locked() || switching) return
        cancelPreview(); preparationError.value = null
        try {
            // The catch below handles any IllegalArgumentException raised in this block, including
            // this require, and shows its message.
            require(draft.value.status == QsoStatus.InProgress) { "Откройте черновик QSO" }
            val saved = forOperator(
                draft.value.copy(
                    profile = settings.macroProfile,
                ),
                settings,
            )
            val token = UUID.randomUUID().toString()
            val prepared = MacroComposer.prepare(
                token,
                queue.value,
                saved,
                saved.myCall,
                wpm,
            )
            activate(saved, queue.value)
            val prepareRow = QsoRow.from(saved, queue.value)
            // The saved row and the Prepared event go in one task, so they commit together.
            changes.trySend { it.save(prepareRow); it.add(event(prepared, "Prepared")) }
            message.value = prepared; preview.value = true
        } catch (failure: IllegalArgumentException) {
            preparationError.value = failure.message ?: "Проверьте текст CW."
        }
    }

    fun cancelPreview() {
        if (!preview.value) return
        preview.value = false
        message.value?.let {
            message.value = null
            // result=true gives this event the id "<attempt>:result", the same pattern that report
            // uses for the outcome.
            changes.trySend { dao ->
                dao.add(event(it, "Cancelled", "Подготовка отменена", 0, true))
            }
        }
    }

    fun confirm(radio: CwTransmission, blocker: () -> String = { "" }) {
        val prepared = message.value ?: return
        if (!preview.value || confirming) return
        confirming = true
        // This check is repeated after the flush, because cancelPreview or a new prepare may have
        // replaced the message while waiting.
        fun current() = preview.value && message.value == prepared
        scope.launch {
            try {
                flush()
                // Written directly after the flush, not queued, so it is stored before
                // radio.prepare; if it throws, the catch cancels the preview and nothing is sent.
                if (current()) dao.add(event(prepared, "Confirmed"))
                if (!current()) return@launch
                val accepted = radio.prepare(prepared.attempt, prepared.plan)
                // Setting started as soon as the radio accepts locks edits before send() runs; the
                // else branch clears it if the send fails.
                if (accepted) started = prepared
                if (accepted && radio.send()) {
                    preview.value = false
                    changes.trySend { it.add(event(prepared, "Started")) }
                } else {
                    started = null
                    preparationError.value = blocker().ifBlank {
                        "Условия TX изменились. Подготовьте сообщение снова."
                    }
                    cancelPreview()
                }
            } catch (failure: Exception) {
                if (failure is CancellationException) throw failure
                started = null
                preparationError.value = "Не удалось записать событие перед TX."
                cancelPreview()
            } finally { confirming = false }
        }
    }

    internal fun report(report: TxReport) {
        // Reports for any other attempt, or reports arriving when nothing was started, are
        // dropped.
        val prepared = started?.takeIf { it.attempt == report.attemptId } ?: return
        started = null
        // The prefix ends at the last index of the last completed symbol. Example: completed = 3
        // and the third symbol ending at 10 gives text[0..10]; completed = 0 gives getOrNull(-1),
        // so the result is an empty string.
        val sent = prepared.plan.symbols.getOrNull(report.completed - 1)
            ?.let { prepared.plan.text.substring(0, it.last + 1) }.orEmpty()
        changes.trySend {
            it.add(event(prepared, report.outcome.name, report.detail, report.completed, true)
                .copy(text = sent))
        }
    }

    fun clearError() { preparationError.value = null }

    /**
     * An existing id is returned unchanged, so the start time and profile are set only when the
     * QSO is first given an id.
     */
    private fun create(value: QsoDraft, profile: String): QsoDraft {
        if (value.id.isNotBlank()) return value
        val now = System.currentTimeMillis()
        return value.copy(
            id = UUID.randomUUID().toString(),
            started = now,
            updated = now,
            profile = profile,
        )
    }

    /**
     * Defaults are applied first, so a draft without an id gets one only after the defaults are in
     * place.
     */
    private fun forOperator(value: QsoDraft, settings: DecoderSettings): QsoDraft =
        create(settings.applyQsoDefaults(value), settings.macroProfile)

    /**
     * Ids are the attempt plus the kind, or "<attempt>:result" for result events, so each kind has
     * one fixed id per attempt. Text defaults to the full plan text, and total is its character
     * count.
     */
    private fun event(
        prepared: PreparedQsoMessage,
        kind: String,
        detail: String? = null,
        completed: Int? = null,
        result: Boolean = false,
    ) = QsoEvent(
        id = prepared.attempt + ":" + if (result) "result" else kind,
        sessionId = prepared.sessionId,
        attempt = prepared.attempt,
        kind = kind,
        utcMs = System.currentTimeMillis(),
        text = prepared.plan.text,
        wpm = prepared.plan.wpm,
        completed = completed,
        total = prepared.plan.characters,
        detail = detail,
    )
}
