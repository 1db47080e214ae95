/*
 * Holds the receiver screen's immutable state: decoder settings, audio and decoder status, input
 * level, and transcript text in both combined and per-decoder split forms. It also holds the USB
 * endpoint choices and any storage error. The defaults describe a stopped, empty receiver whose
 * text origin is DSP.
 */
package com.aldavo.ui

import com.aldavo.domain.AiModel
import com.aldavo.domain.AudioEndpoint
import com.aldavo.domain.AudioState
import com.aldavo.domain.DecoderSettings
import com.aldavo.domain.DecoderState
import com.aldavo.domain.InputLevel

/**
 * As a data class, the state is changed by copying it. The internal fields, such as the per-model
 * AI diagnostics and the split texts, stay visible only inside the module.
 */
data class ReceiverUi(
    val settings: DecoderSettings = DecoderSettings(),
    val ready: Boolean = false,
    val audio: AudioState = AudioState.Stopped(),
    val decoder: DecoderState = DecoderState.Idle,
    val level: InputLevel = InputLevel(),
    val sessionId: String? = null,
    val text: String = "",
    val liveText: String = "",
    val origin: String = "DSP",
    val dspDiagnostic: String = "",
    internal val aiDiagnostics: Map<AiModel, String> = emptyMap(),
    internal val comparisonExcerpt: RxDecoderTexts? = null,
    internal val liveComparisonExcerpt: RxDecoderTexts? = null,
    internal val splitText: RxDecoderTexts = RxDecoderTexts(),
    internal val liveSplitText: RxDecoderTexts = RxDecoderTexts(),
    val autoEstimates: Pair<Int, Int>? = null,
    internal val transcriptRevision: Long = 0,
    val paused: Boolean = false,
    val station: Station? = null,
    val candidates: List<String> = emptyList(),
    val liveCandidates: List<String> = emptyList(),
    val usb: List<AudioEndpoint> = emptyList(),
    val usbId: Int? = null,
    val storageError: String? = null) {
    /**
     * Initializing counts as active along with Capturing, so pendingRxText may already return
     * provisional text while audio is still starting. Every other audio state is inactive.
     */
    val active: Boolean get() = audio is AudioState.Capturing || audio is AudioState.Initializing
}
