package com.aldavo.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.aldavo.data.DetectedCallsign
import com.aldavo.data.QsoRow
import com.aldavo.data.RxDao
import com.aldavo.data.SessionDetails
import com.aldavo.domain.AudioInput
import com.aldavo.domain.AudioState
import com.aldavo.domain.CwVocabulary
import com.aldavo.domain.DecoderMode
import com.aldavo.domain.DecoderState
import com.aldavo.domain.Macros
import com.aldavo.domain.QsoDraft
import com.aldavo.domain.QueuePart
import com.aldavo.dsp.Callsigns
import com.aldavo.dsp.DecoderFrame
import com.aldavo.integration.radio.RadioController
import com.aldavo.integration.radio.active
import com.aldavo.rig.RfAvailability
import com.aldavo.rig.RfAxisMapper
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch

class CompanionViewModel(application: Application) : AndroidViewModel(application) {
    private var capture: Job? = null
    private var wavUri: Uri? = null
    private lateinit var dao: RxDao
    private val mutableUi = MutableStateFlow(ReceiverUi())
    private lateinit var qsoCoordinator: QsoCoordinator
    private lateinit var radio: RadioController
    private val ui: StateFlow<ReceiverUi> = mutableUi.asStateFlow()
    private lateinit var frame: StateFlow<DecoderFrame?>
    private lateinit var rf: StateFlow<RfAvailability>
    private lateinit var details: StateFlow<SessionDetails?>
    private val endReason = AtomicReference<String?>(null)

    fun permissionDenied() {
        mutableUi.update { it.copy(audio = AudioState.NoPermission, decoder = DecoderState.Error) }
    }

    fun clearTranscript() {
        mutableUi.update {
            // A confirmed station survives clearing, and the revision bump marks the new
            // transcript.
            it.copy(
                transcript = RxDecoderTexts(),
                decodedText = "",
                liveText = "",
                aiText = "",
                liveSplitText = RxDecoderTexts(),
                timedTranscriptSegments = emptyMap(),
                signalTone = null,
                spectrumPeaks = emptyList(),
                selectedTone = null,
                station = it.station?.takeIf(Station::confirmed),
                replyQueue = emptyList(),
                transcriptRevision = it.transcriptRevision + 1,
            )
        }
    }

    fun useWav(uri: Uri) {
        wavUri = uri
        // Cancelling here marks the capture job cancelled, which lets start() below get past its
        // guard even while the state still reports active.
        stop("Открыт другой WAV-файл")
        input(AudioInput.Wav)
        start()
    }

    fun start() {
        val state = ui.value
        // An active receiver is restarted only after its capture job was cancelled.
        if (!state.ready || state.active && capture?.isCancelled != true) return
        val previous = capture
        capture = viewModelScope.launch {
            // The earlier job is handed to runCapture rather than dropped.
            val serial = previous
            runCapture(serial, this@CompanionViewModel, state)
        }
    }

    fun stop(reason: String = "Приём остановлен") {
        val job = capture ?: return
        if (job.isCompleted) return
        // Only the first reason is kept; later stops before it is cleared do not overwrite it.
        endReason.compareAndSet(null, reason)
        job.cancel()
    }

    fun selectStation(value: String): Boolean {
        if (!Callsigns.isCandidate(value)) return false
        val activeId = ui.value.sessionId
        // If the session changed since sessionId was read, the state is left as it is and nothing
        // is stored.
        val result = mutableUi.updateAndGet { state ->
            if (state.sessionId != activeId) state else state.copy(station = Station(value, confirmed = true))
        }
        if (result.sessionId != activeId) return false
        // With no session the station is still confirmed in memory, but nothing is written to
        // storage.
        activeId?.let {
            viewModelScope.launch {
                try {
                    dao.confirm(
                        DetectedCallsign(
                            sessionId = it,
                            value = value,
                            detectedAt = System.currentTimeMillis(),
                            confirmed = true,
                        ),
                    )
                } catch (error: Exception) {
                    // Rethrown so that cancelling the scope is not reported as a storage failure.
                    if (error is CancellationException) throw error
                    storageError("Не удалось сохранить позывной.")
                }
            }
        }
        return true
    }

    fun reply(station: String, lastRx: String): Boolean {
        val state = ui.value
        // Replies go only to the currently confirmed station.
        if (state.station?.takeIf(Station::confirmed)?.value != station) return false
        // Stale CAT data is dropped, which leaves the RF and mode in the draft null.
        val cat = radio.context.value?.takeIf { it.fresh(System.nanoTime()) }
        val tone = selectedPeak(state)
        // A capture route is only known for USB capture; other inputs resolve with none.
        val capturedRoute = (state.audio as? AudioState.Capturing)?.format?.takeIf {
            it.source == AudioInput.Usb
        }?.routeKey
        val mapping = RfAxisMapper.resolve(
            captureRoute = capturedRoute,
            tuning = cat?.tuning,
            calibration = state.settings.rfCalibration,
            nowNanos = System.nanoTime(),
        )
        // A mapping axis that differs from the current RF availability axis is not used.
        val axis = mapping.axis?.takeIf { it == rf.value.axis }
        // Without both a tone and a matching axis there is no RF, so the draft falls back to "AF"
        // with no revision.
        val rf = tone?.let { axis?.toRf(it) }
        qsoCoordinator.reply(
            station = station,
            lastRx = lastRx,
            draft = QsoDraft(
                selectedRfHz = rf,
                sessionId = state.sessionId,
                rfHz = cat?.rfHz,
                selectedTone = tone,
                mode = cat?.mode,
                mapping = if (rf != null) "Calibrated" else "AF",
                mappingRevision = axis?.revision.takeIf { rf != null },
            ),
            settings = state.settings,
        )
        return true
    }

    fun replyFromReceiver(call: String): Boolean {
        if (!selectStation(call)) return false
        val state = ui.value
        val spacing = CwVocabulary.Spacing(state.settings.cwWords.toSet())
        val primary = spacing.format(state.liveText)
        // In BOTH mode, if the primary text lacks the call, the AI split text is used only when it
        // contains it.
        val rx = if (
            state.settings.decoderMode == DecoderMode.BOTH &&
            Callsigns.matches(primary).none { Callsigns.fromReceived(it.value) == call }
        ) {
            spacing.format(state.liveSplitText.ai).takeIf { segment ->
                Callsigns.matches(segment).any { Callsigns.fromReceived(it.value) == call }
            } ?: primary
        } else primary
        // Only the last 500 characters of the trimmed text are sent.
        return reply(call, rx.trim().takeLast(500))
    }

    fun replyFromHistory(station: String, lastRx: String, channelId: Long = 0) {
        val detail = details.value ?: return
        val session = detail.session
        // A channel reply needs that callsign to have been detected on that channel.
        if (channelId != 0L && detail.callsigns.none { it.channelId == channelId && it.value == station }) return
        // Uses the tone of the highest-sequence segment that has one, or null if none does.
        val tone = if (channelId == 0L) session.selectedToneHz else detail.segments
            .filter { it.channelId == channelId && it.toneHz != null }
            .maxByOrNull { it.sequence }?.toneHz
        qsoCoordinator.reply(
            station = station,
            lastRx = lastRx,
            draft = QsoDraft(
                selectedRfHz = if (channelId == 0L) session.selectedRfHz else null,
                sessionId = session.id,
                rfHz = session.rfHz,
                selectedTone = tone,
                mapping = if (channelId == 0L) session.mapping.orEmpty() else "AF",
                mappingRevision = if (channelId == 0L) session.calibration else null,
            ),
            settings = ui.value.settings,
        )
    }

    // Nearest spectrum peak to the target tone, accepted only within 30 Hz of it.
    private fun selectedPeak(state: ReceiverUi = ui.value): Int? {
        val signal = frame.value?.takeIf { it.signal } ?: return null
        val target = (if (state.settings.autoTone) signal.toneHz else state.settings.manualTone) ?: return null
        // For example, with peaks 690 and 712 and a target of 700, 690 wins; a lone peak at 740
        // gives null.
        return signal.spectrum.peaks.minByOrNull { abs(it.hz - target) }?.hz?.takeIf { abs(it - target) <= 30 }
    }

    fun editQso(edit: (QsoDraft) -> QsoDraft) = qsoCoordinator.edit(ui.value.settings, edit)

    fun openQso(row: QsoRow) {
        // A logged QSO cannot be reopened while a transmission is active.
        if (radio.transmission.value.active) return
        qsoCoordinator.reopen(row, ui.value.settings)
        updateSettings {
            it.copy(
                macroProfile = row.profile.takeIf { value -> value in Macros.profiles } ?: it.macroProfile,
            )
        }
    }

    fun prepareMessage() = qsoCoordinator.prepare(ui.value.settings, radio.ui.value.wpm)
    fun addToQueue(body: String) = qsoCoordinator.changeQueue(ui.value.settings) { queue ->
        queue + QueuePart(body.take(256))
    }
    fun clearQueue() = qsoCoordinator.changeQueue(ui.value.settings) { emptyList() }
}
