package com.aldavo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldavo.domain.CwVocabulary
import com.aldavo.domain.DecoderMode
import com.aldavo.dsp.MorseScript

/**
 * Transcript panel of the receive screen: a single or split DSP/AI transcript,
 * decoder status lines and the action row.
 */
@Composable
private fun TextPanel(
    ui: ReceiverUi,
    viewModel: CompanionViewModel,
    onEditStation: (String) -> Unit,
    comparison: AiComparison,
    onCompare: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scroll = rememberScrollState()
    val copy = copyText()
    val cwWords = ui.settings.cwWords
    // Converting to a set gives the remember keys below a stable, order-free value, so the spacer
    // and the formatted texts rebuild only when the word list really changes.
    val words = remember(cwWords) { cwWords.toSet() }
    val spacing = remember(words) { CwVocabulary.Spacing(words) }
    val transcript = remember(ui.text, spacing) { spacing.format(ui.text) }
    val dspText = remember(ui.splitText.dsp, spacing) { spacing.format(ui.splitText.dsp) }
    val aiText = remember(ui.splitText.ai, spacing) { spacing.format(ui.splitText.ai) }
    val split = ui.settings.decoderMode == DecoderMode.BOTH
    val copyTarget =
        if (split) {
            // In split mode each non-blank side is copied under its label, with blocks separated
            // by a blank line. For example, DSP "CQ" and a blank AI side copy as "DSP\nCQ".
            listOf("DSP" to dspText, "AI" to aiText)
                .filter { it.second.isNotBlank() }
                .joinToString("\n\n") { "${it.first}\n${it.second.trim()}" }
        } else {
            transcript.trim()
        }
    val waiting = if (ui.active) "Ожидание расшифровки CW…" else "Запустите приём или откройте WAV-файл."
    // The provisional AI fragment is hidden while paused, so a paused view shows only committed
    // text.
    val pending = if (ui.paused) "" else spacing.format(pendingRxText(comparison, ui))
    val annotated =
        remember(transcript, pending, ui.candidates, words, onEditStation) {
            buildAnnotatedString {
                appendCwTranscript(transcript, ui.candidates, words, onEditStation)
                if (pending.isNotBlank()) {
                    // The style start is taken before the separating space, so the warning colour
                    // covers the space as well as the fragment.
                    val aiStart = length
                    if (transcript.isNotBlank()) {
                        append(" ")
                    }
                    // Word highlighting needs offsets that start at the fragment itself, after the
                    // space.
                    val fragmentStart = length
                    append("$pending…")
                    addStyle(SpanStyle(color = Design.warning), aiStart, length)
                    highlightCwWords(pending, words, fragmentStart)
                }
            }
        }
    // Keying on maxValue lets the view follow the content as it grows after layout. The guard
    // skips scrolling while maxValue still holds its Int.MAX_VALUE placeholder from before the
    // first measure.
    LaunchedEffect(transcript, pending, ui.paused, scroll.maxValue) {
        if (!ui.paused && scroll.maxValue < Int.MAX_VALUE) {
            scroll.scrollTo(scroll.maxValue)
        }
    }
    Panel(modifier.testTag("rx-transcript-panel"), padding = 10.dp, spacing = 5.dp) {
        Between {
            SectionHeader(if (split) "Параллельная DSP∥AI расшифровка" else "Расшифровка CW")
            // Inactive and paused both use the Ready tone, but the label follows only ui.active,
            // so a paused session still reads as receiving.
            CwStatus(
                if (!ui.active) StatusTone.Ready
                else if (ui.paused) StatusTone.Ready
                else StatusTone.Live,
                if (ui.active) "ИДЁТ ПРИЁМ" else "ОЖИДАНИЕ ВВОДА",
            )
        }
        DecoderModePicker(
            mode = ui.settings.decoderMode,
            onMode = { mode ->
                viewModel.updateSettings { settings -> settings.copy(decoderMode = mode) }
            },
        )
        // This warning appears only in AI mode, when the AI is not ready or the script is not
        // Latin.
        if (
            ui.settings.decoderMode == DecoderMode.AI &&
            (comparison.availability != AiAvailability.Ready ||
                ui.settings.script != MorseScript.Latin)
        ) {
            // A non-Latin script takes precedence over the availability message.
            CwText(
                if (ui.settings.script != MorseScript.Latin) {
                    "${ui.settings.aiModel.title} распознаёт латиницу · DSP"
                } else {
                    "${label(comparison.availability, ui.settings.aiModel)} · DSP"
                },
                size = 10,
                color = Design.warning,
            )
        }
        // The comparison excerpt is shown only in AUTO mode with the AI ready.
        if (ui.settings.decoderMode == DecoderMode.AUTO &&
            comparison.availability == AiAvailability.Ready
        ) {
            ui.comparisonExcerpt?.let {
                val spacedDsp = remember(it.dsp, spacing) { spacing.format(it.dsp) }
                ComparisonExcerpt(
                    it.copy(
                        dsp = spacedDsp,
                        ai = spacing.format(it.ai),
                    ),
                    words,
                )
            }
        }
        if (split) {
            val aiLabel =
                when {
                    // The script check comes first. A null label means the AI column has no
                    // notice.
                    ui.settings.script != MorseScript.Latin ->
                        "${ui.settings.aiModel.title} распознаёт латиницу"
                    comparison.availability == AiAvailability.Ready -> null
                    else -> label(comparison.availability, ui.settings.aiModel)
                }
            Row(
                Modifier.fillMaxWidth().testTag("rx-split-transcript"),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SplitTranscript(
                    "DSP",
                    remember(ui.candidates, dspText, words, onEditStation) {
                        buildAnnotatedString {
                            appendCwTranscript(
                                dspText,
                                ui.candidates,
                                words,
                                onEditStation,
                            )
                        }
                    },
                    waiting,
                    Design.accent,
                    ui.paused,
                    Modifier.weight(1f),
                )
                SplitTranscript(
                    "AI",
                    remember(ui.candidates, aiText, words, onEditStation) {
                        buildAnnotatedString {
                            appendCwTranscript(aiText, ui.candidates, words, onEditStation)
                        }
                    },
                    waiting,
                    Design.warning,
                    ui.paused,
                    Modifier.weight(1f),
                    aiLabel,
                )
            }
        } else {
            // The height is given in sp so the box grows with the font scale. 76 sp holds about
            // four 18 sp lines.
            Box(
                Modifier.fillMaxWidth()
                    .height(LocalDensity.current.run { 76.sp.toDp() })
                    .testTag("rx-transcript")
                    .verticalScroll(scroll),
            ) {
                // The blank check covers the pending fragment too, so the placeholder shows only
                // when both are empty.
                if (annotated.isBlank()) {
                    CwText(waiting, 12, Design.muted)
                } else {
                    Text(
                        annotated,
                        color = Design.text,
                        fontSize = 12.1.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
        }
        if (pending.isNotBlank()) {
            CwText("Предварительный фрагмент AI", 10, Design.warning)
        }
        comparison.lagMs
            ?.takeIf { ui.settings.decoderMode == DecoderMode.AI }
            ?.let { lag -> CwText("AI · задержка $lag мс", 10, Design.muted) }
        HorizontalDivider(color = Design.stroke)
        FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // In DSP mode comparison needs a model that can transcribe reception and the Latin
            // script. Every other mode allows it here, but the button still requires no running
            // session and a ready AI.
            val aiEnabled =
                when (ui.settings.decoderMode) {
                    DecoderMode.DSP ->
                        ui.settings.aiModel.canTranscribeReception &&
                            ui.settings.script == MorseScript.Latin
                    DecoderMode.AI,
                    DecoderMode.BOTH,
                    DecoderMode.AUTO -> true
                }
            ButtonSize(
                "Следующая лента",
                ui.transcriptId == null,
                { viewModel.advanceTranscriptView() },
                small = true,
            )
            ButtonSize("Очистить", false, { viewModel.clearText() }, small = true)
            ButtonSize(
                "Копировать",
                enabled = copyTarget.isNotBlank(),
                onClick = { copy(copyTarget) },
                small = true,
            )
            ButtonSize(
                "Сравнить AI",
                enabled =
                    aiEnabled &&
                        !ui.running &&
                        comparison.availability == AiAvailability.Ready,
                onClick = onCompare,
                small = true,
            )
        }
    }
}
