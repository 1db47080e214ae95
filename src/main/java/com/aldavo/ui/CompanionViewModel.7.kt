package com.aldavo.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.aldavo.audio.AudioSource
import com.aldavo.data.MacroRow
import com.aldavo.domain.AiModel
import com.aldavo.domain.AudioFormatInfo
import com.aldavo.domain.AudioInput
import com.aldavo.domain.AudioState
import com.aldavo.domain.CwMacro
import com.aldavo.domain.DecoderMode
import com.aldavo.domain.DecoderSettings
import com.aldavo.domain.InputLevel
import com.aldavo.domain.Stage
import com.aldavo.dsp.CwDecoderEngine
import com.aldavo.dsp.DecoderFrame
import com.aldavo.dsp.MorseToken
import com.aldavo.dsp.SpectrumReadout
import com.aldavo.dsp.SpectrumReadoutTracker
import com.aldavo.integration.radio.RadioContext
import com.aldavo.integration.radio.RadioController
import com.aldavo.rig.RfAvailability
import com.aldavo.rig.RfAxisMapper
import com.aldavo.rig.RfTuning
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref

class CompanionViewModel(app: Application) : AndroidViewModel(app) {
    internal val mutableUi = MutableStateFlow(ReceiverUi())
    internal val mutableAiComparison = MutableStateFlow(LocalAiComparison.idle)
    private val mutableModelDiagnostics = MutableStateFlow<Map<AiModel, AiComparison>>(emptyMap())
    private lateinit var radio: RadioController
    private val ui: StateFlow<ReceiverUi> = mutableUi.asStateFlow()
    internal val mutableFrame = MutableStateFlow(DecoderFrame())
    private val frame: StateFlow<DecoderFrame> = mutableFrame.asStateFlow()
    internal val mutableReadout = MutableStateFlow(SpectrumReadout())
    private val mutableRf = MutableStateFlow(RfAvailability())
    private val lastFrameTuning = AtomicReference<Pair<RfTuning, Long>?>(null)
    private val waterfall = WaterfallProcessor()
    /**
     * Conflated: a newer settings write replaces one not yet received, so only the latest is
     * persisted.
     */
    private val writes = Channel<DecoderSettings>(Channel.CONFLATED)
    private lateinit var deviceWatch: AutoCloseable

    private fun onDspToken(
        writer: SessionWriter,
        autoActive: Ref.BooleanRef,
        auto: AutoDecodePolicy,
        tone: Ref.ObjectRef<Int?>,
        settings: Ref.ObjectRef<DecoderSettings>,
        receiver: Ref.ObjectRef<CwDecoderEngine?>,
        output: RxOutputSelector,
        token: MorseToken,
    ) {
        writer.dspToken(token)
        // `dspToken` always records the token. Which decoder reaches the transcript is decided by
        // the auto policy or the output selector, never both.
        if (autoActive.element) {
            auto.observe(
                DspFragment(token, tone.element, settings.element.bandwidth, receiver.element?.estimatedWpm),
            )
        } else if (output.accept(DecoderOrigin.DSP, token.sample, token.sample)) {
            writer.token(token, tone.element, settings.element.bandwidth, receiver.element?.estimatedWpm)
        }
    }

    private fun onToneChange(
        tone: Ref.ObjectRef<Int?>,
        autoActive: Ref.BooleanRef,
        auto: AutoDecodePolicy,
        writer: SessionWriter,
        output: RxOutputSelector,
        sampleClock: Ref.LongRef,
        decoders: Map<AiModel, LocalCwAiDecoder>,
        settings: Ref.ObjectRef<DecoderSettings>,
        hz: Int?,
        at: Long,
    ) {
        // A jump to a different tone starts a new transmission segment.
        if (tone.element != null && hz != tone.element) {
            if (autoActive.element) {
                // Pending auto-decode output is published before the policy is reset below,
                // otherwise it would be lost with the old segment.
                publishAuto(auto.take(at, false, true), writer)
            }
            output.boundary(at)
            auto.reset(sampleClock.element)
            decoders[AiModel.DeepCW]?.discontinuity()
            writer.nextTone(
                settings.element.decoderMode == DecoderMode.AI || settings.element.decoderMode == DecoderMode.BOTH,
            )
            mutableUi.update { it.copy(station = null) }
        }
        // Stored after the comparison, so the first tone after null never opens a segment, but a
        // change from a tone to null does.
        tone.element = hz
    }

    private fun onFrame(
        format: AudioFormatInfo,
        settings: Ref.ObjectRef<DecoderSettings>,
        readoutTracker: SpectrumReadoutTracker,
        trackedTone: Ref.ObjectRef<Int?>,
        writer: SessionWriter,
        input: AudioInput,
        frames: Ref.LongRef,
        source: AudioSource,
        frame: DecoderFrame,
    ) {
        val now = System.nanoTime()
        val cat: RadioContext? = radio.context.value?.takeIf { it.fresh(now) }
        // The timestamp is cleared so that an unchanged tuning compares equal.
        val frameTuning = cat?.tuning?.copy(capturedAtNanos = 0L)
        // The stored time changes only when the tuning itself changes, so it marks when this
        // tuning was first seen. It is null when there is no fresh CAT context.
        if (lastFrameTuning.get()?.first != frameTuning) {
            lastFrameTuning.set(frameTuning?.let { it to now })
        }
        // A route key is passed only for USB input that has delivered frames and is not silenced
        // or muted.
        val route = format.routeKey?.takeIf {
            input == AudioInput.Usb && frames.element > 0L && !source.silenced && !radio.muteRx
        }
        val availability = RfAxisMapper.resolve(route, cat?.tuning, settings.element.rfCalibration, now)
        waterfall.append(
            frame.spectrum,
            settings.element.range,
            settings.element.contrast,
            availability.axis,
            settings.element.waterfallPalette,
            settings.element.waterfallSpeed,
        )
        mutableRf.value = availability
        mutableReadout.value = readoutTracker.update(frame, settings.element.range.frequencies)
        mutableFrame.value = frame
        val detected = frame.toneHz
        if (detected != null) {
            if (trackedTone.element != null) {
                // A new detection replaces the tracked tone only when it is at least 15 Hz away,
                // so small jitter is ignored: tracked 700 Hz stays at 712, moves to 715.
                if (abs(detected - checkNotNull(trackedTone.element)) >= 15) {
                    trackedTone.element = detected
                }
            } else {
                trackedTone.element = detected
            }
        }
        // Snap the tone to the nearest spectrum peak when one lies within 30 Hz.
        val picked = frame.toneHz?.takeIf { frame.signal }?.let { chosen ->
            frame.spectrum.peaks.minByOrNull { abs(it.hz - chosen) }?.hz?.takeIf { abs(it - chosen) <= 30 }
        }
        // A frequency note needs fresh CAT data or a peak that snapped within 30 Hz. With toneHz
        // 700 and peaks at 690 and 740, 690 is chosen; a nearest peak at 735 gives nothing.
        if (cat != null || picked != null) {
            writer.noteFrequency(cat?.rfHz, picked, availability.axis)
        }
    }

    private suspend fun syncDecoders(
        primary: Ref.ObjectRef<AiModel?>,
        settings: Ref.ObjectRef<DecoderSettings>,
        diagnosticActive: Ref.BooleanRef,
        decoders: MutableMap<AiModel, LocalCwAiDecoder>,
        format: AudioFormatInfo,
        sampleClock: Ref.LongRef,
        acceptAiUpdates: AtomicBoolean,
    ) {
        val aiModel = settings.element.aiModel
        // In DSP mode no model is primary, so without diagnostics every decoder is stopped.
        primary.element = if (settings.element.decoderMode == DecoderMode.DSP) null else aiModel
        for (id in AiModel.entries) {
            // Without diagnostics only the primary model keeps a running decoder.
            if (!diagnosticActive.element && id != primary.element) {
                decoders.remove(id)?.finish(false)
                continue
            }
            if (!decoders.containsKey(id)) {
                // `start` may return null. Then no decoder is stored and the next sync tries
                // again.
                LocalAiComparison.start(
                    getApplication<Application>(),
                    viewModelScope,
                    id,
                    format.rate,
                    sampleClock.element,
                ) { result ->
                    if (acceptAiUpdates.get()) {
                        // Diagnostics keep every model's result. The visible comparison follows
                        // only the model selected in the settings current when the result arrives.
                        mutableModelDiagnostics.update { it + (id to result) }
                        val current = ui.value.settings
                        if (current.aiModel == id && current.decoderMode != DecoderMode.DSP) {
                            mutableAiComparison.value = result
                        }
                    }
                }?.let { decoders[id] = it }
            }
        }
        // A cached result for the primary model wins. Otherwise the idle state is shown when AI is
        // disabled, or the DSP-only state when it is not.
        mutableAiComparison.value = primary.element?.let { mutableModelDiagnostics.value[it] }
            ?: if (LocalAiComparison.idle.availability == AiAvailability.Disabled) {
                LocalAiComparison.idle
            } else {
                AiComparison(AiAvailability.DspOnly)
            }
    }

    internal fun drainAi(
        decoders: Map<AiModel, LocalCwAiDecoder>,
        primary: AiModel?,
        output: RxOutputSelector,
        writer: SessionWriter,
        auto: AutoDecodePolicy?,
        mode: DecoderMode,
        sample: Long,
    ) {
        // Every queue is drained completely, including non-primary models, which only feed
        // previews.
        decoders.forEach { (model, decoder) ->
            while (true) {
                val fragment = decoder.poll() ?: break
                writer.aiPreview(model, fragment)
                if (model != primary) continue
                // In BOTH mode the primary's fragments also feed the split-call view, whether or
                // not they reach the transcript.
                if (mode == DecoderMode.BOTH) writer.observeSplitCall(fragment, sample)
                if (auto != null) {
                    auto.observe(fragment)
                } else if (output.accept(DecoderOrigin.AI, fragment.start, fragment.end)) {
                    writer.aiFragment(fragment, sample)
                }
            }
        }
    }

    internal fun publishAuto(decision: AutoDecodePolicy.Decision?, writer: SessionWriter) {
        if (decision == null) return
        writer.showExcerpt(decision)
        // A separator marks a switch between decoder origins in the transcript.
        if (decision.origin != writer.origin) writer.separator()
        when (decision.origin) {
            DecoderOrigin.DSP -> decision.dsp.forEach {
                writer.token(it.token, it.tone, it.bandwidth, it.wpm)
            }
            DecoderOrigin.AI -> decision.ai.forEach { writer.aiFragment(it) }
        }
    }

    internal fun publish(
        writer: SessionWriter,
        audio: AudioState,
        level: InputLevel,
        estimates: Pair<Int, Int>,
        sample: Long,
    ) {
        val revision = ui.value.transcriptRevision
        writer.clearDisplayIfRequested(revision, sample)
        val text = writer.displayText
        val latest = ui.value
        val visibleCandidates = writer.visibleCandidates(
            sample, latest.settings.decoderMode, audio is AudioState.Stopped,
        )
        val excerpt = writer.comparisonExcerpt
        val diagnostics = writer.aiDiagnostics
        val split = RxDecoderTexts(
            dsp = writer.dspDiagnostic,
            ai = if (latest.settings.decoderMode == DecoderMode.DSP) {
                ""
            } else {
                // A model with no diagnostics yet shows an empty string.
                diagnostics[latest.settings.aiModel].orEmpty()
            },
        )
        // The revision was read before the writer values. If the transcript was cleared in
        // between, those values belong to the old transcript and the current ones are kept.
        mutableUi.update { current ->
                val sameRevision = current.transcriptRevision == revision
                val text = if (sameRevision) text else current.liveText
                val station = current.station?.takeIf { it.confirmed }
                    ?: visibleCandidates.lastOrNull()?.let { Station(it) }
                // While paused, the displayed fields stay frozen and only the live fields keep
                // updating, so resuming can show the latest state.
                current.copy(
                    audioState = audio,
                    autoDecode = decoderFor(audio, frame.value, current.paused),
                    inputLevel = level,
                    sessionId = writer.id,
                    text = if (current.paused) current.text else text,
                    liveText = text,
                    origin = if (current.paused) current.origin else writer.origin.name,
                    dspDiagnostic = if (sameRevision) writer.dspDiagnostic else current.dspDiagnostic,
                    aiDiagnostics = if (sameRevision) diagnostics else current.aiDiagnostics,
                    comparisonExcerpt = if (sameRevision && !current.paused) excerpt else current.comparisonExcerpt,
                    liveComparisonExcerpt = if (sameRevision) excerpt else current.liveComparisonExcerpt,
                    splitText = if (sameRevision && !current.paused) split else current.splitText,
                    liveSplitText = if (sameRevision) split else current.liveSplitText,
                    estimates = estimates,
                    station = if (sameRevision) station else current.station,
                    candidates = if (current.paused || !sameRevision) current.candidates else visibleCandidates,
                    liveCandidates = if (sameRevision) visibleCandidates else current.liveCandidates,
                )
            }
    }

    override fun onCleared() {
        deviceWatch.close()
        radio.close()
        stop()
        writes.close()
        super.onCleared()
    }

    /**
     * `valueOf` throws IllegalArgumentException when the stored stage is not a `Stage` name.
     */
    private fun MacroRow.toMacro(): CwMacro = CwMacro(id, name, Stage.valueOf(stage), body)

}
