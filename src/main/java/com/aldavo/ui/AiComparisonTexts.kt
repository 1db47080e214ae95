/*
 * Turns AI availability states into user-facing status labels and decides whether the provisional
 * AI transcript may be shown on the receiver screen. Both functions read the receiver state and
 * the comparison state and return plain strings.
 */
package com.aldavo.ui

import com.aldavo.domain.AiModel
import com.aldavo.domain.DecoderMode
import com.aldavo.dsp.MorseScript

/**
 * Each state maps to one fixed label; the model title is inserted only for Bundled, Loading,
 * Recovering and Ready, and Error shows its own reason.
 */
internal fun AiAvailability.label(model: AiModel): String = when (this) {
    AiAvailability.Disabled -> "Сборка DSP · AI недоступен"
    AiAvailability.DspOnly -> "AI выключен в режиме DSP"
    AiAvailability.Checking -> "Проверка встроенной модели…"
    AiAvailability.Bundled -> "${model.title} · встроена"
    AiAvailability.Loading -> "Загрузка ${model.title}…"
    AiAvailability.Recovering -> "Восстановление ${model.title}…"
    AiAvailability.Ready -> "${model.title} · локально"
    is AiAvailability.Error -> reason
}

// Provisional AI text is shown only while capturing in AI mode with the Latin script and a ready model.
internal fun AiComparison.pendingRxText(ui: ReceiverUi): String =
    provisional.takeIf {
        // The text is also shown when no transcript revision has happened yet or the live AI split
        // text is not blank; otherwise the result is an empty string.
        ui.active && ui.settings.decoderMode == DecoderMode.AI &&
            ui.settings.script == MorseScript.Latin &&
            availability == AiAvailability.Ready &&
            (ui.transcriptRevision == 0L || !ui.liveSplitText.ai.isBlank())
    }.orEmpty()
