/*
 * Builds the app's root screen: a header, the page for the current navigation state, docks that
 * depend on page, keyboard and transmission state, a bottom tab bar, and dialogs drawn over the
 * rest. Navigation is a saveable stack of page names. Its first entry picks the highlighted tab
 * and its last entry picks the page shown. Screens change pages only through the local navigate
 * and back functions. Observed flows from the view model feed every part. Local saveable variables
 * decide which dialog is open.
 */
package com.aldavo.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.aldavo.data.statusFor
import com.aldavo.domain.AudioState
import com.aldavo.domain.CwMacro
import com.aldavo.domain.QsoStatus
import com.aldavo.exchange.QsoExportLauncher
import com.aldavo.integration.radio.RadioReadiness
import com.aldavo.integration.radio.active

/**
 * Root composable. The callbacks start, pickWav, appSettings and pickIni and the export launcher
 * are handed down to the screens that use them.
 */
@Composable
fun CompanionApp(
    model: CompanionViewModel,
    start: () -> Unit,
    pickWav: () -> Unit,
    appSettings: () -> Unit,
    qsoExport: QsoExportLauncher,
    pickIni: () -> Unit
) {
    val ui by model.ui.collectAsStateWithLifecycle()
    val cat by model.radio.readiness.collectAsStateWithLifecycle()
    val tx by model.radio.transmission.collectAsStateWithLifecycle()
    // Page names are stored instead of Page values so the stack survives through rememberSaveable.
    // It starts as [Rx] and is never left empty, because back falls back to [Rx].
    var stack by rememberSaveable { mutableStateOf(listOf("Rx")) }
    val page = Page.valueOf(stack.last())
    // The tab is the root of the stack, so a tab stays highlighted while pages pushed above it are
    // shown.
    val tab = Page.valueOf(stack.first())
    var macroId by rememberSaveable { mutableStateOf<String?>(null) }
    var detail by rememberSaveable { mutableStateOf<String?>(null) }
    var stationInput by rememberSaveable { mutableStateOf<String?>(null) }
    // Holds the session id that was current when editing started. The editor block below clears
    // the input once the session changes.
    var stationSession by rememberSaveable { mutableStateOf<String?>(null) }
    var exportId by rememberSaveable { mutableStateOf<String?>(null) }
    // Keeps each page's remembered state under the page's name, so a page shown again gets back
    // its earlier state unless that entry is removed.
    val saved = rememberSaveableStateHolder()

    // Tab pages (up to Settings) replace the stack; other pages are pushed onto it.
    fun navigate(next: Page) {
        // Navigating to the page already on top leaves the stack as it is, so repeated taps add no
        // duplicates.
        if (next == page) return
        // For example, from [Settings], going to a page ordered after Settings gives [Settings,
        // X], and picking any tab from there resets the stack to that single tab.
        stack = if (next.ordinal <= Page.Settings.ordinal) listOf(next.name) else stack + next.name
    }
    fun back() {
        // From [Settings, X], back gives [Settings], and back again gives [Rx].
        stack = if (stack.size > 1) stack.dropLast(1) else listOf("Rx")
    }
    fun editStation(value: String) {
        stationSession = ui.sessionId
        stationInput = value
    }
    fun openEditor(macro: CwMacro?) {
        macroId = macro?.id
        // Dropping the saved editor state makes each opening start from the chosen macro instead
        // of fields left from an earlier edit.
        saved.removeState(Page.MacroEdit.name)
        navigate(Page.MacroEdit)
    }

    val macros by model.macros.collectAsStateWithLifecycle()
    val qso by model.qso.collectAsStateWithLifecycle()
    val sessions by model.qsoCoordinator.sessions.collectAsStateWithLifecycle()
    val exports by model.exports.latest.collectAsStateWithLifecycle(emptyList())
    // Any bottom inset from the on-screen keyboard counts as the keyboard being open. That hides
    // the header and the station dock to free space.
    val keyboard = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // This runs again whenever detail changes, including its first null value, so the model always
    // hears of the current selection.
    LaunchedEffect(detail) { model.openDetails(detail) }
    // Back is handled here unless the stack is exactly [Rx]. In that case the system's default
    // back action applies.
    BackHandler(stack.size > 1 || page != Page.Rx, ::back)
    Column(Modifier.fillMaxSize().background(Design.background).windowInsetsPadding(WindowInsets.safeDrawing).imePadding()) {
        if (!keyboard) AppHeader(page, ui, cat)
        // The stop request goes straight to the radio, whatever page is shown.
        if (tx.active) TxActiveBanner(tx, model.radio::requestStop)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            saved.SaveableStateProvider(page.name) {
                when (page) {
                Page.Rx -> RxScreen(
                    ui = ui,
                    model = model,
                    start = start,
                    appSettings = appSettings,
                    station = ::editStation,
                    diagnostics = { navigate(Page.Diagnostics) }
                )
                Page.Qso -> QsoScreen(
                    ui = ui,
                    qso = qso,
                    macros = macros,
                    model = model,
                    macroConfig = { navigate(Page.Macros) },
                    export = { exportId = qso.id },
                    exportStatus = exports.statusFor(qso.id),
                    canExport = !tx.active && qsoExport.compatible,
                    showInLog = qsoExport::showInLog
                )
                Page.History -> HistoryScreen(
                    model = model,
                    details = {
                        detail = it
                        navigate(Page.Detail)
                    },
                    openQso = { row ->
                        model.openQso(row)
                        navigate(Page.Qso)
                    },
                    exportQso = { exportId = it.id },
                    exports = exports,
                    canPreview = !tx.active
                )
                Page.Settings -> SettingsScreen(
                    ui = ui,
                    model = model,
                    open = ::navigate
                )
                Page.Radio -> RadioScreen(ui, model, ::back, pickIni)
                Page.Dsp -> DspScreen(ui, model, ::back)
                Page.AiSettings -> AiSettingsScreen(ui, model, ::back, { navigate(Page.Diagnostics) })
                Page.Audio -> AudioSettingsScreen(ui, model, pickWav, ::back)
                Page.CwWords -> CwDictionaryScreen(ui.settings, model, ::back)
                Page.Operator -> OperatorSettingsScreen(ui, model, ::back)
                Page.Diagnostics -> DecoderDiagnostics(ui, model, ::back)
                Page.Macros -> MacroLibrary(
                    ui = ui,
                    macros = macros,
                    model = model,
                    back = ::back,
                    edit = ::openEditor
                )
                Page.MacroEdit -> {
                    // When macroId is null or no macro has that id anymore, the editor gets null.
                    val macro = macros.find { it.id == macroId }
                    MacroEditor(macro, qso, ui, model, ::back)
                }
                Page.Detail -> SessionScreen(
                    model = model,
                    back = ::back,
                    reply = { call, text, channel ->
                        model.replyFromHistory(call, text, channel)
                        navigate(Page.Qso)
                    }
                )
                }
            }
        }
        // The station dock appears only on Rx, with no keyboard and no transmission running. Its
        // reply switches to Qso only if replyFromReceiver returns true.
        if (page == Page.Rx && !keyboard && !tx.active) {
            StationDock(
                station = ui.station,
                edit = { editStation(ui.station?.value.orEmpty()) },
                reply = {
                    ui.station?.let { value -> if (model.replyFromReceiver(value.value)) navigate(Page.Qso) }
                }
            )
        }
        // The transmit dock stays visible while transmitting on any page, so the operator can
        // still reach it. It gets true only when Qso is the page shown.
        if (page == Page.Qso || tx.active) TxDock(model, tx, page == Page.Qso)
        BottomTabs(tab, ::navigate)
    }
    // Candidates are tried in order: the current QSO if its id matches and it is Completed, then a
    // matching session's draft, then the current QSO with a matching id in any status. While
    // transmitting, draft is null but exportId stays set, so the dialog comes back when
    // transmission ends.
    val draft = exportId?.let { id ->
        listOf(qso.takeIf { it.id == id && it.status == QsoStatus.Completed }, sessions.firstOrNull { it.id == id }?.draft(), qso.takeIf { it.id == id }).firstNotNullOfOrNull { it }
    }?.takeUnless { tx.active }
    // If exportId matches no candidate, nothing is shown and exportId is left set.
    if (draft != null) {
        QsoExportDialog(
            draft = draft,
            calibrationRevision = ui.settings.rfCalibration?.revision,
            attempt = exports.statusFor(draft.id),
            launcher = qsoExport,
            close = { exportId = null }
        )
    }
    // A session change before confirming clears the pending input through a one-off effect instead
    // of showing the editor for the wrong session.
    stationInput?.let { value ->
        if (stationSession != ui.sessionId) LaunchedEffect(stationSession) { stationInput = null }
        else StationEditor(value, { stationInput = it }, ui.liveCandidates, { stationInput = null }, {
            // Input is trimmed and uppercased before it is selected, so " ab1cd " becomes "AB1CD".
            model.selectStation(value.trim().uppercase())
            stationInput = null
        })
    }
    // The storage error dialog sits above every other dialog. Both its dismiss request and its
    // button clear the error through the model.
    ui.storageError?.let { error ->
        DialogPanel("Хранилище", model::dismissError) {
            CwText(error, 13, Design.warning)
            Action("Закрыть", onClick = model::dismissError)
        }
    }
}

/**
 * Top bar showing the brand, the page title off Rx, and status for audio input and the CAT link.
 */
@Composable
private fun AppHeader(page: Page, ui: ReceiverUi, cat: RadioReadiness) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 58.dp).padding(start = 14.dp, top = 8.dp, end = 14.dp, bottom = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        ProductBrand()
        Box(Modifier.weight(1f)) { if (page != Page.Rx) CwText(page.title, 15, bold = true) }
        Column(Modifier.widthIn(max = 125.dp), horizontalAlignment = Alignment.End) {
            // The input label is colored as good only while audio is being captured. Any other
            // AudioState shows as muted.
            val audioActive = ui.audio is AudioState.Capturing
            CwText("● ${ui.settings.input.title}", 11, if (audioActive) Design.good else Design.muted, bold = true, align = TextAlign.End)
            // Only Ready, Connecting and Fault get their own labels. Every other readiness value
            // falls to the disconnected label, and only Ready gets the good color.
            CwText(when (cat) {
                RadioReadiness.Ready -> "● CAT"
                RadioReadiness.Connecting -> "CAT · подключение"
                RadioReadiness.Fault -> "CAT · ошибка"
                else -> "CAT отключён"
            }, 10, if (cat == RadioReadiness.Ready) Design.good else Design.muted, align = TextAlign.End)
        }
    }
}

/**
 * Color of the divider drawn above the tab bar.
 */
val colorNavBorder = Color(0xFF2B4758)
/**
 * Tab bar. Each tab calls navigate with its page, which replaces the stack for tab pages.
 */
@Composable
private fun BottomTabs(tab: Page, navigate: (Page) -> Unit) {
    HorizontalDivider(color = colorNavBorder)
    Row(
        Modifier.fillMaxWidth().background(Design.nav).selectableGroup()
            .padding(horizontal = 8.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The first four Page entries become tabs, so the order of Page entries decides which
        // pages appear here.
        Page.entries.take(4).forEach { page ->
            val selected = page == tab
            // A tab shows as selected when it is the root of the stack, not only when it is the
            // page on top.
            val color = if (selected) Design.accent else Design.muted
            // The selectable modifier with Role.Tab inside a selectableGroup exposes these rows to
            // accessibility services as one tab group.
            Column(
                Modifier.weight(1f).heightIn(min = 49.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(if (selected) Design.selected else Design.nav)
                    .selectable(
                        selected = selected,
                        role = Role.Tab,
                        onClick = { navigate(page) }
                    )
                    .padding(horizontal = 2.dp, vertical = 5.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                LineIcon(page.icon, color)
                CwText(page.title, 10, color, bold = selected, align = TextAlign.Center)
            }
        }
    }
}
