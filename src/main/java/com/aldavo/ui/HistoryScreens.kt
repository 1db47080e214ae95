/*
 * Compose screens for browsing receive history and one recorded session, with times shown in UTC
 * through the two shared formatters. HistoryScreen combines two model flows in a single list: QSO
 * rows from the QSO coordinator first, then session summaries from model.history. A local query
 * and a three-way filter decide what each list shows. Tapping a session card passes its id to the
 * details callback. SessionScreen renders model.details, shows a loading line until that value is
 * non-null, then lets the user pick an RX channel and offers the transcript, QSO Assistant and
 * delete actions.
 */
package com.aldavo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.aldavo.data.ExportStatus
import com.aldavo.data.QsoExportAttempt
import com.aldavo.data.QsoRow
import com.aldavo.data.SessionSummary
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Full UTC timestamp built with Locale.ROOT so the output does not depend on the device locale;
 * for example, epoch 0 ms formats as "01.01.1970 00:00:00 UTC".
 */
internal val timeFormat =
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss 'UTC'", Locale.ROOT).withZone(ZoneOffset.UTC)

/**
 * Short card form that drops the year and the seconds; epoch 0 ms gives "01.01 · 00:00 UTC".
 */
internal val cardTimeFormat =
    DateTimeFormatter.ofPattern("dd.MM · HH:mm 'UTC'", Locale.ROOT).withZone(ZoneOffset.UTC)

/**
 * The details callback receives a session id, while openQso and exportQso receive the QSO row.
 * exports is matched to rows by sessionId == row.id, and canPreview decides whether a saved ADIF
 * file can be reopened.
 */
@Composable
internal fun HistoryScreen(
    model: CompanionViewModel,
    details: (String) -> Unit,
    openQso: (QsoRow) -> Unit,
    exportQso: (QsoRow) -> Unit,
    exports: List<QsoExportAttempt>,
    canPreview: Boolean,
) {
    // rememberSaveable keeps both values across configuration changes; filter always holds one of
    // the three button labels and starts at "Все".
    var query by rememberSaveable { mutableStateOf("") }
    var filter by rememberSaveable { mutableStateOf("Все") }
    val sessions by model.history.collectAsStateWithLifecycle()
    val exchanges by model.qsoCoordinator.sessions.collectAsStateWithLifecycle()
    // QSO rows are filtered here in the UI: "RX" hides them all, a blank query keeps every row,
    // and otherwise the trimmed query is matched case-insensitively against the callsign or
    // lastRx. For example, " ab1 " matches the callsign "XAB1C".
    val qsos = if (filter == "RX") emptyList() else exchanges.filter {
        query.isBlank() || it.callsign.contains(query.trim(), true) || it.lastRx.contains(query.trim(), true)
    }
    // Session summaries are not filtered locally; their search goes through model.search, so this
    // list is whatever the model publishes. Only the "QSO" filter hides them.
    val shown = if (filter == "QSO") emptyList() else sessions
    val focus = LocalFocusManager.current
    // Reruns the model search each time the query changes, so typing searches without the button;
    // a newer query cancels the effect still running for the older one.
    LaunchedEffect(query) { model.search(query) }
    Column(
        Modifier.fillMaxSize().padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CwField(
                value = query,
                onValueChange = { query = it.take(180) },
                modifier = Modifier.weight(1f),
                placeholder = "Поиск по позывному или тексту",
                keyboard = KeyboardOptions(imeAction = ImeAction.Search),
            )
            // The button repeats the current search on demand and dismisses the keyboard by
            // clearing focus.
            IconAction("search", "Искать") {
                model.search(query)
                focus.clearFocus()
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            listOf("Все", "QSO", "RX").forEach { item ->
                Action(
                    item,
                    Modifier.weight(1f).testTag("history-filter-$item"),
                    if (filter == item) ButtonLook.Selected else ButtonLook.Control,
                    compact = true,
                    onClick = { filter = item },
                )
            }
        }
        Between {
            Label("Сеансы CW")
            // The count is the sum of both visible lists; 3 sessions and 2 QSOs give "Записей: 5".
            CwText("Записей: ${shown.size + qsos.size}", 10, Design.muted)
        }
        if (shown.isEmpty() && qsos.isEmpty()) {
            Box(
                Modifier.fillMaxWidth().heightIn(min = 140.dp).padding(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                CwText(
                    when {
                        filter == "QSO" -> "Локальных QSO пока нет."
                        query.isNotBlank() -> "По этому запросу сеансы не найдены."
                        else -> "История пуста. Сеансы появятся после запуска приёма."
                    },
                    13,
                    Design.muted,
                    align = TextAlign.Center,
                )
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // QSO keys carry a "qso:" prefix so they cannot collide with the session ids used
                // as keys below, because LazyColumn needs keys that are unique across all its
                // items.
                items(qsos, key = { "qso:${it.id}" }) { row ->
                    val attempt = exports.firstOrNull { it.sessionId == row.id }
                    val shape = RoundedCornerShape(10.dp)
                    Panel(
                        Modifier.testTag("history-qso-${row.id}").border(1.dp, Design.stroke, shape).clickable(onClickLabel = "Редактировать QSO") { openQso(row) },
                        padding = 12.dp,
                    ) {
                        Between {
                            CwText("QSO ${row.callsign}", 13, Design.secondary, true)
                            // The badge follows the shown attempt: only a saved ADIF file counts.
                            val saved = attempt?.result == ExportStatus.AdifSaved
                            Badge(if (saved) "Файл сохранён" else "Локально", if (saved) Design.accent else Design.warning)
                        }
                        CwText(
                            "${row.mode ?: "CW"} · RST ${row.rstRx.ifBlank { "?" }} → ${row.rstTx.ifBlank { "?" }} · ${timeFormat.format(Instant.ofEpochMilli(row.started))}",
                            11,
                            Design.muted,
                        )
                        if (attempt != null) {
                            CwText(
                                attempt.label,
                                11,
                                if (attempt.result == ExportStatus.Error) Design.danger else Design.accent,
                            )
                        }
                        // The retry and open buttons both call the same exportQso callback; the
                        // open button appears only when a file was saved and preview is allowed.
                        if (attempt?.result == ExportStatus.Error) {
                            Action("Повторить ADIF", Modifier.fillMaxWidth().testTag("history-export-retry-${row.id}"), ButtonLook.Secondary, onClick = { exportQso(row) })
                        }
                        if (attempt?.result == ExportStatus.AdifSaved && canPreview) {
                            Action("Открыть сохранённый ADIF", Modifier.fillMaxWidth().testTag("history-open-export-${row.id}"), ButtonLook.Control, onClick = { exportQso(row) })
                        }
                        // Duplicates the whole-panel click as an explicit button.
                        Action("Редактировать QSO", Modifier.fillMaxWidth().testTag("history-edit-${row.id}"), ButtonLook.Selected) { openQso(row) }
                    }
                }
                items(shown, key = { it.session.id }) { HistoryCard(it) { details(it.session.id) } }
            }
        }
    }
}

/**
 * The whole panel is clickable and opens the session details; a blank preview is replaced by a
 * placeholder text.
 */
@Composable
private fun HistoryCard(entry: SessionSummary, open: () -> Unit) {
    Panel(Modifier.clickable(onClickLabel = "Открыть детали сеанса", onClick = open), padding = 13.dp) {
        Between { CardTitle(entry) }
        Between { CardMeta(entry) }
        CwText(entry.session.preview.ifBlank { "Текст пока отсутствует" }, 11, Design.secondary)
    }
}

@Composable
private fun RowScope.CardTitle(entry: SessionSummary) {
    // Sessions without a recognised callsign are titled "Сеанс RX".
    CwText(entry.callsign ?: "Сеанс RX", 14, bold = true)
    CwText(cardTimeFormat.format(Instant.ofEpochMilli(entry.session.startUtcMs)), 11, Design.muted)
}

@Composable
private fun RowScope.CardMeta(entry: SessionSummary) {
    // The second line shows the RF frequency through liveRfDisplay when rfHz is known, otherwise
    // falls back to the open-or-finished state below.
    CwText("${entry.session.source} · ${entry.session.rate} Гц", 11, Design.secondary)
    // A session still open has no end time yet.
    CwText(entry.session.rfHz?.let { "${liveRfDisplay(it)} MHz" } ?: if (entry.session.endUtcMs == null) "Идёт приём" else "—", 11, Design.secondary)
}

/**
 * reply receives the chosen station callsign, the last 500 characters of the transcript and the
 * channel id.
 */
@Composable
internal fun SessionScreen(model: CompanionViewModel, back: () -> Unit, reply: (String, String, Long) -> Unit) {
    val detail by model.details.collectAsStateWithLifecycle()
    val clipboard = copyText()
    val confirmDelete = rememberSaveable { mutableStateOf(false) }
    val showTiming = rememberSaveable { mutableStateOf(false) }
    PageColumn {
        Subhead("Детали сеанса", back)
        // Until details arrive, shows a loading line and returns early from the PageColumn
        // content, so nothing below runs on null.
        val item = detail ?: return@PageColumn CwText("Открытие сеанса…", 13, Design.muted)
        val session = item.session
        val segments = item.segments
        val callsigns = item.callsigns
        // channelIds is recomputed only when segments or callsigns change.
        val ids = remember(segments, callsigns) { item.channelIds }
        // The selection is saved per session id, so opening a different session starts again from
        // 0.
        var selected by rememberSaveable(session.id) { mutableLongStateOf(0L) }
        // A saved channel that no longer exists falls back to the first one.
        val channel = selected.takeIf { it in ids } ?: ids.firstOrNull() ?: 0L
        // Keeps the current channel's segments in sequence order; the tone shown is taken from the
        // last of them that has toneHz.
        val channelSegments = remember(segments, channel) { segments.filter { it.channelId == channel }.sortedBy { it.sequence } }
        val tone = channelSegments.lastOrNull { it.toneHz != null }?.toneHz
        val text = remember(segments, channel) { item.transcript(channel) }
        // Picks the callsign for this channel that ranks highest by confirmed, with ties broken by
        // the latest utcMs, or an empty string if the channel has none.
        val station = remember(callsigns, channel) { callsigns.filter { it.channelId == channel }.maxWithOrNull(compareBy({ it.confirmed }, { it.utcMs }))?.value.orEmpty() }
        // The selector appears only with more than one channel. Channel 0 is labelled as early
        // records; the others show the tone of their highest-sequence segment that has one, or
        // "DSP".
        if (ids.size > 1) {
            Choice(
                "Канал RX",
                channel,
                ids,
                { if (it == 0L) "Ранние записи" else "№$it · ${segments.filter { value -> value.channelId == it && value.toneHz != null }.maxByOrNull { value -> value.sequence }?.toneHz?.let { hz -> "$hz Hz" } ?: "DSP"}" },
            ) { selected = it }
        }
        Panel(spacing = 8.dp) {
            SessionScreenColumnContent(session, channel, tone, station)
        }
        Panel { with(SessionScreenPanel(text, channelSegments, showTiming, clipboard)) { Content() } }
        // Disabled when a nonzero channel has no station; channel 0 may open the assistant with an
        // empty callsign.
        Action("Открыть QSO Assistant", Modifier.fillMaxWidth(), ButtonLook.Secondary, enabled = !(channel != 0L && station.isBlank())) { reply(station, text.takeLast(500), channel) }
        // Deletion is possible only after the session has an end time. It first opens a
        // confirmation dialog whose flag is saveable, so the dialog survives configuration
        // changes.
        Action("Удалить сеанс", Modifier.fillMaxWidth(), ButtonLook.Text, enabled = session.endUtcMs != null) {
            confirmDelete.value = true
        }
        if (confirmDelete.value) {
            DialogPanel("Удалить сеанс RX?", { confirmDelete.value = false }) {
                with(SessionDeletePanel(confirmDelete, model, session, back)) { DialogPanel() }
            }
        }
    }
}

/**
 * Shows the text in a monospaced block with the field background and a rounded border.
 */
@Composable
internal fun CodePreview(value: String) {
    val shape = RoundedCornerShape(10.dp)
    CwText(
        value,
        11,
        Design.secondary,
        modifier = Modifier.fillMaxWidth().background(Design.field, shape).border(1.dp, Design.stroke, shape).padding(14.dp),
        mono = true,
    )
}
