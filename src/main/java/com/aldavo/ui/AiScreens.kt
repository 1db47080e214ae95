/*
 * Compose screens for setting up and inspecting CW reception: a segmented decoder-mode picker, a
 * settings page with status and DSP threshold panels, and a diagnostics page that puts the DSP
 * transcript beside one card per AI model. The diagnostics page collects the view model's flows
 * with lifecycle awareness. It turns model comparison on while it is shown and off when it leaves.
 * Every transcript is formatted through a vocabulary spacing built from the settings' word list.
 * Cards sit side by side on wide screens and stack otherwise, and each card highlights known words
 * and scrolls to its newest text.
 */
package com.aldavo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.aldavo.domain.AiModel
import com.aldavo.domain.CwVocabulary
import com.aldavo.domain.DecoderMode


/**
 * Draws one equal-width tab per DecoderMode entry and holds no selection state, so the highlight
 * moves only when the caller passes the new mode back after select is called.
 */
@Composable
internal fun DecoderModePicker(mode: DecoderMode, select: (DecoderMode) -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Row(
        Modifier.fillMaxWidth().clip(shape).background(Design.field).selectableGroup().padding(horizontal = 3.dp),
        Arrangement.spacedBy(3.dp), Alignment.Top
    ) {
        DecoderMode.entries.forEach { decoder ->
            val selected = decoder == mode
            // Modifier order matters: selectable comes before the vertical padding, so the whole
            // box of at least 48 dp is tappable. Clip and background come after it, so the
            // coloured pill is drawn 3 dp inside the tap area.
            Box(Modifier.weight(1f).heightIn(min = 48.dp).testTag("decoder-${decoder.name}")
                    .selectable(selected, role = Role.Tab) { select(decoder) }.padding(vertical = 3.dp)
                    .clip(shape).background(if (selected) Design.action else Design.field),
                contentAlignment = Alignment.Center) {
                CwText(decoder.title, 11, if (selected) Design.text else Design.secondary, bold = true)
            }
        }
    }
}

@Composable
internal fun AiSettingsScreen(ui: ReceiverUi, model: CompanionViewModel, back: () -> Unit, compare: () -> Unit) {
    val comparison = model.aiComparison.collectAsStateWithLifecycle()
    val settings = ui.settings
    PageColumn {
        Subhead("Настройка приёма", back)
        // AiSettingsStatus and DspThresholdPanel return content that is invoked here with the
        // Panel's receiver.
        Panel { AiSettingsStatus(settings, model, ui, comparison, compare)(this) }
        Panel { DspThresholdPanel(settings, model)(this) }
    }
}

@Composable
internal fun DecoderDiagnostics(ui: ReceiverUi, model: CompanionViewModel, back: () -> Unit) {
    val diagnostics by model.modelDiagnostics.collectAsStateWithLifecycle()
    // Keyed on model, so comparison is switched on when the screen enters and switched off when it
    // leaves or the view model changes, rather than running on in the background.
    DisposableEffect(model) {
        model.showModelComparison(true)
        onDispose { model.showModelComparison(false) }
    }
    val dsp by model.frame.collectAsStateWithLifecycle()
    // The word set and the Spacing built from it are rebuilt only when the settings list changes;
    // toSet also drops duplicate words.
    val words = remember(ui.settings.cwWords) { ui.settings.cwWords.toSet() }
    val spacing = remember(words) { CwVocabulary.Spacing(words) }
    val dspDiagnosticText = remember(ui.dspDiagnostic, spacing) { spacing.format(ui.dspDiagnostic) }
    PageColumn {
        Panel { DecoderDiagnosticsPanel(back)(this) }

        // A local composable, so both layouts below draw the same cards and differ only in the
        // modifier each card receives.
        @Composable fun cards(modifier: Modifier) {
            DiagnosticText("DSP", dspDiagnosticText, words, "Ожидание текста DSP",
                ai = false, modifier = modifier, tone = dsp?.toneHz)
            AiModel.entries.forEach { id ->
                val diagnostic = diagnostics[id]
                // Picks the placeholder shown while a card's text is blank, checked in this order.
                // With no diagnostic and idle comparison Disabled, the disabled label is used;
                // with no diagnostic, the text depends on whether reception is active; a
                // diagnostic that is not Ready gives its availability label; a Ready one with no
                // tone shows the tone search.
                val empty = when {
                    diagnostic == null && LocalAiComparison.idle.availability == AiAvailability.Disabled ->
                        AiAvailability.Disabled.label(id)
                    diagnostic == null -> if (ui.active) "Подключение…" else "Запустите приём"
                    diagnostic.availability != AiAvailability.Ready ->
                        diagnostic.availability.label(id)
                    diagnostic.tone == null -> "Поиск CW-тона…"
                    else -> "Ожидание текста"
                }
                // A model with no transcript gets an empty string, so its card falls back to the
                // placeholder above.
                val raw = ui.aiDiagnostics[id] ?: ""
                val text = remember(raw, spacing) {
                    spacing.format(raw)
                }
                // CWNet gets its own test tag, and every other model shares "rx-ai-transcript".
                DiagnosticText(id.title, text, words, empty, ai = true,
                    modifier = modifier, tone = diagnostic?.tone,
                    tag = if (id == AiModel.CWNet) "rx-cwnet-transcript" else "rx-ai-transcript",
                    lagMs = diagnostic?.lagMs)
            }
        }

        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // At 860 dp or wider, the DSP card and every model card share the row equally through
            // weight(1f); below that they stack at full width.
            if (maxWidth >= 860.dp) {
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp), Alignment.Top) {
                    cards(Modifier.weight(1f))
                }
            } else {
                Column(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp)) { cards(Modifier.fillMaxWidth()) }
            }
        }
        Row(Modifier.fillMaxWidth(), Arrangement.End) {
            // The diagnostic texts are the session writer's per-decoder transcripts, which only a
            // transcript clear restarts.
            Action("Очистить", look = ButtonLook.Secondary, compact = true, onClick = model::clearTranscript)
        }
    }
}

/**
 * Renders one fixed-height, scrollable transcript card whose header shows the tone, and the lag
 * for AI cards.
 */
@Composable
private fun DiagnosticText(
    title: String, text: String, words: Set<String>, empty: String, ai: Boolean, modifier: Modifier,
    tone: Int?, tag: String = "rx-dsp-diagnostic", lagMs: Long? = null
) {
    val scroll = rememberScrollState()
    val highlighted = remember(text, words) {
        buildAnnotatedString {
            append(text)
            highlightCwWords(text, words)
        }
    }
    // Keep the newest text in view.
    LaunchedEffect(text, scroll.maxValue) {
        // ScrollState reports Int.MAX_VALUE as maxValue until the content is measured, so
        // scrolling waits for a real value; the effect runs again when either text or maxValue
        // changes.
        if (scroll.maxValue < Int.MAX_VALUE) scroll.scrollTo(scroll.maxValue)
    }
    Panel(modifier, background = Design.cardRaised) {
        val toneText = tone?.let { "$it Гц" } ?: "— Гц"
        val lagText = lagMs?.let { "$it мс" } ?: "— мс"
        // With tone 600 and lag 120, an AI card shows "title · 600 Гц, 120 мс", while the DSP card
        // omits the lag part; a missing value shows "—".
        val header = "$title · $toneText${if (ai) ", $lagText" else ""}"
        CwText(header, 13, if (ai) Design.warning else Design.accent, bold = true, Modifier.testTag("$tag-header"))
        Box(Modifier.fillMaxWidth().height(88.dp).testTag(tag)
                .verticalScroll(scroll), contentAlignment = Alignment.TopStart) {
            // Whitespace-only text also counts as blank and shows the placeholder.
            if (text.isBlank()) CwText(empty, 12, Design.muted, bold = true)
            else Text(highlighted, color = Design.text, fontSize = 12.sp,
                fontFamily = FontFamily.Monospace, lineHeight = 17.sp)
        }
    }
}
