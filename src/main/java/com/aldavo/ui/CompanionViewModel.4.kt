package com.aldavo.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.aldavo.audio.AudioCaptureController
import com.aldavo.data.QsoExports
import com.aldavo.data.SessionDetails
import com.aldavo.data.SessionSummary
import com.aldavo.domain.AiModel
import com.aldavo.domain.AudioInput
import com.aldavo.domain.AudioState
import com.aldavo.domain.CwMacro
import com.aldavo.domain.DecoderSettings
import com.aldavo.domain.QsoDraft
import com.aldavo.domain.QsoStatus
import com.aldavo.domain.QueuePart
import com.aldavo.domain.SpectrumRange
import com.aldavo.dsp.DecoderFrame
import com.aldavo.dsp.SpectrumReadout
import com.aldavo.integration.radio.RadioController
import com.aldavo.rig.CwDisplay
import com.aldavo.rig.RfAvailability
import com.aldavo.rig.RfCalibration
import com.aldavo.rig.RfReference
import com.aldavo.rig.RfTuning
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet

class CompanionViewModel(application: Application) : AndroidViewModel(application) {
    @Volatile
    private var comparingModels = false
    private val controller: AudioCaptureController
    private val mutableUi: MutableStateFlow<ReceiverUi>
    internal val aiComparison: StateFlow<AiComparison>
    internal val modelDiagnostics: StateFlow<Map<AiModel, AiComparison>>
    internal val qsoCoordinator: QsoCoordinator
    internal val exports: QsoExports
    internal val radio: RadioController
    val ui: StateFlow<ReceiverUi>
    val frame: StateFlow<DecoderFrame?>
    val readout: StateFlow<SpectrumReadout>
    val rf: StateFlow<RfAvailability>
    private val lastFrameTuning: AtomicReference<Pair<RfTuning, Long>?>
    val waterfall: WaterfallProcessor
    private val writes: Channel<DecoderSettings>
    val history: StateFlow<List<SessionSummary>>
    val details: StateFlow<SessionDetails>
    val macros: StateFlow<List<CwMacro>>
    val qso: StateFlow<QsoDraft>
    val queue: StateFlow<List<QueuePart>>

    internal fun showModelComparison(visible: Boolean) {
        comparingModels = visible
    }

    fun updateSettings(edit: (DecoderSettings) -> DecoderSettings) {
        // Edits made before the state is ready are dropped and never written.
        if (!ui.value.ready) {
            return
        }
        // This is read before the update, and updateAndGet returns the state after the edit, so
        // both sides of the comparison are consistent.
        val previous = ui.value.settings
        val next = mutableUi.updateAndGet {
            val updated = edit(it.settings)
            it.copy(settings = updated)
        }.settings
        if (previous.operator != next.operator || previous.macroProfile != next.macroProfile) {
            qsoCoordinator.cancelPreview()
            // The preview is cancelled on any operator or profile change, but only an in-progress
            // QSO with an id takes the new profile.
            if (qso.value.id.isNotBlank() && qso.value.status == QsoStatus.InProgress) {
                qsoCoordinator.edit(next) {
                    it.copy(
                        macroProfile = next.macroProfile
                    )
                }
            }
        }
        // The trySend result is ignored, so a rejected write is not retried.
        writes.trySend(next)
    }

    fun resetDsp() {
        val defaults = DecoderSettings()
        // Only DSP fields are reset; input, operator and calibration stay.
        updateSettings {
            it.copy(
                threshold = defaults.threshold,
                bandwidth = defaults.bandwidth,
                autoTone = defaults.autoTone,
                manualTone = defaults.manualTone,
                autoWpm = defaults.autoWpm,
                manualWpm = defaults.manualWpm
            )
        }
    }

    fun input(input: AudioInput) {
        if (input == ui.value.settings.input) return
        stop("Источник аудио изменён")
        updateSettings { it.copy(input = input) }
        if (!ui.value.active) mutableUi.update { it.copy(audio = AudioState.Stopped()) }
    }

    fun usb(id: Int?) {
        val endpoint = ui.value.usb.firstOrNull { it.id == id }
        // A null id finds no endpoint, so the stored preference becomes null.
        if (ui.value.usbId == id && ui.value.settings.usbPreference == endpoint?.key) return
        stop("Вход USB Audio изменён")
        mutableUi.update { it.copy(usbId = id) }
        updateSettings { it.copy(usbPreference = endpoint?.key) }
    }

    fun refreshUsb() {
        val usb = controller.usbInputs()
        mutableUi.update { state ->
            state.copy(usb = usb, usbId = state.usbId.takeIf { id -> usb.any { it.id == id } })
        }
    }

    internal fun calibrationSample(referenceHz: Long, pickedAudioHz: Int?): CalibrationSample {
        val state = ui.value
        val audio = state.audio as? AudioState.Capturing
        val route = audio?.format?.routeKey?.takeIf {
            audio.format.source == AudioInput.Usb &&
                state.level.run { frames > 0 && !silenced && !clipped }
        } ?: throw IllegalArgumentException("Запустите USB Audio и убедитесь, что сигнал не перегружен")
        val tuning = radio.context.value?.tuning?.takeIf {
            // split must be exactly false, so an unknown (null) split is rejected, while
            // transmitting only has to be not true, so null passes.
            it.fresh(System.nanoTime()) && it.split == false && it.transmitting != true
        } ?: throw IllegalArgumentException("Нужен свежий CAT в CW без SPLIT")
        // With native metadata, pitch, display and RIT must all have been reported before the
        // offset can be trusted.
        if (tuning.nativeMetadata && (
                tuning.display == null || tuning.pitchHz == null || tuning.ritHz == null
            )
        ) throw IllegalArgumentException("Дождитесь показаний CAT для CW pitch, дисплея и RIT")
        // The last decoded frame must have the same tuning (timestamp ignored) and be at least 120 ms old.
        val frameAge = lastFrameTuning.get()
            ?.takeIf { it.first == tuning.copy(timestampNanos = 0L) }
            ?.second
        // Both times come from System.nanoTime, so the age is unaffected by wall-clock changes;
        // 120_000_000 ns is 120 ms.
        if (frameAge == null || System.nanoTime() - frameAge < 120_000_000L) {
            throw IllegalArgumentException("Дождитесь устойчивого пика после перестройки VFO")
        }
        val visibleHz = if (pickedAudioHz == null) {
            selectedPeak()
        } else {
            frame.value?.spectrum?.peaks
                ?.minByOrNull { abs(it.hz - pickedAudioHz) }
                ?.takeIf { abs(it.hz - pickedAudioHz) <= 30 }
                ?.hz
        } ?: throw IllegalArgumentException("Выберите устойчивый пик известного сигнала")
        return CalibrationSample(route, tuning, RfReference(tuning.vfoHz, visibleHz, referenceHz))
    }

    internal fun saveCalibration(
        first: CalibrationSample,
        second: CalibrationSample,
        display: CwDisplay,
        pitch: Int,
        rit: Int,
    ) {
        val left = first.tuning
        val right = second.tuning
        // Only the VFO frequency and reference may differ between the two points; any other change
        // would mix two receiver setups in one calibration.
        require(
            first.route == second.route && left.rig == right.rig && left.vfo == right.vfo &&
                left.sideband == right.sideband && left.pitchHz == right.pitchHz && left.display == right.display &&
                left.ritHz == right.ritHz,
        ) { "Между точками изменилась конфигурация приёмника" }
        val calibration = RfCalibration.verify(
            tuning = right,
            routeKey = second.route,
            display = display,
            pitchHz = pitch,
            ritHz = rit,
            first = first.reference,
            second = second.reference,
            verifiedAt = System.currentTimeMillis(),
        )
        // The split flag and its calibration are set in one edit, so the flag is never on without
        // the verified calibration.
        updateSettings { it.copy(videoSplitEnabled = true, videoSplitCalibration = calibration) }
    }

    fun setTone(hz: Int) {
        updateSettings {
            // Manual tones outside the full spectrum range are clamped to its edges.
            it.copy(autoTone = false, manualTone = hz.coerceIn(SpectrumRange.Full.frequencies))
        }
    }

    fun toggleTone() {
        if (ui.value.settings.autoTone) {
            val current = frame.value
            // With no frame yet, the current manual tone is kept.
            val tone = current?.toneHz
                ?: ui.value.settings.manualTone
            setTone(tone)
        } else {
            updateSettings { it.copy(autoTone = true) }
        }
    }

    fun pauseView() {
        mutableUi.update {
            // Unpausing restores the live text that kept accumulating while paused.
            val paused = !it.paused
            it.copy(
                paused = paused,
                decoder = decoderFor(it.audio, frame.value, paused),
                text = if (paused) it.text else it.liveText,
                candidates = if (paused) it.candidates else it.liveCandidates,
                comparisonExcerpt = if (paused) it.comparisonExcerpt else it.liveComparisonExcerpt,
                splitText = if (paused) it.splitText else it.liveSplitText
            )
        }
    }

}
