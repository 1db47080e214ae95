/*
 * Runs the CW receiver screen. Settings load once, later edits are saved through a conflated
 * channel, and history, session details and macros come from the database. A new capture waits for
 * the previous one to end. runCapture opens an audio source and passes 20 ms reads through an
 * optional microphone normalizer and a resampler into the DSP engine and the local AI decoders,
 * writing their output into a SessionWriter. Engine callbacks and helpers share per-capture state
 * through Ref holders, and publish copies the session's text into the UI after every read. Nothing
 * starts or is saved before settings are ready.
 */
package com.aldavo.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.aldavo.audio.AudioCaptureController
import com.aldavo.audio.AudioRouteLost
import com.aldavo.audio.AudioSource
import com.aldavo.audio.NoAudioDevice
import com.aldavo.data.DetectedCallsign
import com.aldavo.data.MacroRow
import com.aldavo.data.QsoExports
import com.aldavo.data.QsoRow
import com.aldavo.data.RxDatabase
import com.aldavo.data.SessionDetails
import com.aldavo.data.SessionSummary
import com.aldavo.data.SettingsStore
import com.aldavo.domain.AiModel
import com.aldavo.domain.AudioFormatInfo
import com.aldavo.domain.AudioInput
import com.aldavo.domain.AudioState
import com.aldavo.domain.CwMacro
import com.aldavo.domain.CwVocabulary
import com.aldavo.domain.DecoderMode
import com.aldavo.domain.DecoderSettings
import com.aldavo.domain.DecoderState
import com.aldavo.domain.InputLevel
import com.aldavo.domain.Macros
import com.aldavo.domain.QsoDraft
import com.aldavo.domain.QsoStatus
import com.aldavo.domain.QueuePart
import com.aldavo.domain.SpectrumRange
import com.aldavo.domain.Stage
import com.aldavo.dsp.Callsigns
import com.aldavo.dsp.CwDecoderEngine
import com.aldavo.dsp.DecoderFrame
import com.aldavo.dsp.MorseToken
import com.aldavo.dsp.PcmResampler
import com.aldavo.dsp.SpectrumReadout
import com.aldavo.dsp.SpectrumReadoutTracker
import com.aldavo.integration.radio.RadioContext
import com.aldavo.integration.radio.RadioController
import com.aldavo.integration.radio.active
import com.aldavo.rig.CwDisplay
import com.aldavo.rig.RfAvailability
import com.aldavo.rig.RfAxisMapper
import com.aldavo.rig.RfCalibration
import com.aldavo.rig.RfReference
import com.aldavo.rig.RfTuning
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Checks run in priority order: any audio fault beats pause, pause beats a stopped source, and
 * only then does the frame decide. For example, a paused capture with a locked frame shows
 * PausedView, while NoDevice shows Error even when paused.
 */
internal fun decoderFor(audio: AudioState, frame: DecoderFrame?, paused: Boolean): DecoderState = when {
    audio is AudioState.Error || audio is AudioState.NoDevice ||
        audio is AudioState.NoPermission || audio is AudioState.RouteLost -> DecoderState.Error
    paused -> DecoderState.PausedView
    audio is AudioState.Stopped -> DecoderState.Idle
    frame == null -> DecoderState.Listening
    !frame.signal -> DecoderState.NoSignal
    frame.wpm == null -> DecoderState.ToneDetected
    else -> DecoderState.Locked
}

/**
 * Stopped and the fault states return their stored reason and NoPermission returns a fixed prompt;
 * Initializing and Capturing fall through to null.
 */
internal fun AudioState.message(): String? = when (this) {
    is AudioState.Stopped -> reason
    is AudioState.NoPermission -> "Разрешите доступ к микрофону для записи звука."
    is AudioState.NoDevice -> reason
    is AudioState.RouteLost -> reason
    is AudioState.Error -> reason
    else -> null
}

class CompanionViewModel(application: Application) : AndroidViewModel(application) {
    internal val store = SettingsStore(application)
    internal val database = RxDatabase.open(application)
    internal val dao = database.rx()

    private val controller = AudioCaptureController(application)
    /**
     * The USB input list is read once here; refreshUsb updates it later.
     */
    internal val mutableUi = MutableStateFlow(ReceiverUi(usb = controller.usbInputs()))
    /**
     * Holds the comparison for the primary AI model only; syncDecoders and the decoder callbacks
     * replace it.
     */
    internal val mutableAiComparison = MutableStateFlow<AiComparison>(LocalAiComparison.idle)
    internal val aiComparison: StateFlow<AiComparison> = mutableAiComparison.asStateFlow()
    /**
     * Latest result per AI model, including non-primary models that run for diagnostics.
     */
    private val mutableModelDiagnostics = MutableStateFlow<Map<AiModel, AiComparison>>(emptyMap())
    internal val modelDiagnostics: StateFlow<Map<AiModel, AiComparison>> = mutableModelDiagnostics.asStateFlow()
    /**
     * Written from the UI and read by the capture loop on Dispatchers.Default. The loop compares
     * it with its own copy on each read and starts or stops diagnostic decoders on a change.
     */
    @Volatile
    private var comparingModels = false
    internal val qsoCoordinator = QsoCoordinator(database, viewModelScope, store, ::storageError)
    internal val exports = QsoExports(database.exports(), viewModelScope)
    /**
     * TX reports from the radio go straight to the QSO coordinator.
     */
    internal val radio = RadioController(application, onTxReport = qsoCoordinator::report)

    val ui: StateFlow<ReceiverUi> = mutableUi.asStateFlow()
    private val mutableFrame = MutableStateFlow<DecoderFrame?>(null)
    val frame: StateFlow<DecoderFrame?> = mutableFrame.asStateFlow()
    private val mutableReadout = MutableStateFlow(SpectrumReadout())
    val readout: StateFlow<SpectrumReadout> = mutableReadout.asStateFlow()
    /**
     * The RF axis stays unavailable until onFrame resolves a mapping.
     */
    private val mutableRf = MutableStateFlow(RfAvailability(reason = "требуется активный USB Audio"))
    val rf: StateFlow<RfAvailability> = mutableRf.asStateFlow()
    /**
     * Holds the current frame tuning with its timestamp cleared, paired with the nanoTime at which
     * that tuning first appeared; calibrationSample uses the pair to require a settled tuning.
     */
    private val lastFrameTuning = AtomicReference<Pair<RfTuning, Long>?>(null)
    internal val waterfall = WaterfallProcessor()
    // Conflated: only the latest pending settings value gets saved.
    private val writes = Channel<DecoderSettings>(Channel.CONFLATED)
    /**
     * Search text for history; flatMapLatest cancels the running query whenever it changes.
     */
    private val historyQuery = MutableStateFlow("")
    /**
     * A read failure only sets the storage error; catch ends this collection and stateIn keeps the
     * last list.
     */
    val history: StateFlow<List<SessionSummary>> = historyQuery.flatMapLatest(dao::history)
        .catch { storageError("Не удалось прочитать историю.") }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Null means no session is open, which maps to null details instead of a query.
     */
    private val detailId = MutableStateFlow<String?>(null)
    val details: StateFlow<SessionDetails?> = detailId.flatMapLatest {
        if (it == null) flowOf(null) else dao.details(it)
    }.catch { storageError("Не удалось открыть сеанс.") }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    /**
     * Eager, so macros load without a subscriber and show Macros.standard until the database
     * emits. A new query starts only when macroProfile changes. A saved row replaces the default
     * with the same id, in default order; saved rows matching no default follow in saved order.
     */
    val macros: StateFlow<List<CwMacro>> = ui.map { it.settings.macroProfile }.distinctUntilChanged()
        .flatMapLatest { profile ->
            dao.macros(profile).map { saved ->
                val defaults = Macros.defaults(profile)
                val savedById = saved.associateBy { it.id }
                defaults.map { default -> savedById[default.id]?.toMacro() ?: default } +
                    saved.filter { row -> defaults.none { it.id == row.id } }.map { it.toMacro() }
            }
        }
        .catch { storageError("Не удалось прочитать макросы.") }
        .stateIn(viewModelScope, SharingStarted.Eagerly, Macros.standard)
    val qso: StateFlow<QsoDraft> = qsoCoordinator.current
    val queue: StateFlow<List<QueuePart>> = qsoCoordinator.queue
    /**
     * Holds the first stop reason given since the last capture ended. stop sets it only when it is
     * empty, and runCapture's cleanup takes it and clears it.
     */
    internal val endReason = AtomicReference<String?>(null)
    /**
     * refreshUsb runs on every device change the controller reports; the watch is closed in
     * onCleared.
     */
    private val deviceWatch: AutoCloseable = controller.watch(::refreshUsb)
    // Closes sessions left open by an interrupted run.
    private val repair: Job = viewModelScope.launch {
        // runCatching keeps a failure inside this job; the failure only sets the storage error.
        val result = runCatching { dao.closeInterruptedSessions() }
        if (result.isFailure) {
            storageError("Не удалось восстановить историю RX.")
        }
    }
    /**
     * The latest capture job; start hands the job it replaces to runCapture so the new job can
     * join it.
     */
    private var capture: Job? = null
    /**
     * Read by controller.open when WAV input is chosen; useWav sets it before restarting.
     */
    internal var wavUri: Uri? = null

    init {
        viewModelScope.launch {
            // Runs only once settings are ready. collectLatest drops a check still running when
            // another model is chosen.
            ui.filter { it.ready }.map { it.settings.aiModel }.distinctUntilChanged().collectLatest { model ->
                checkAvailability(application, model)
            }
        }
        // Order matters. Operator details are migrated first, then the stored settings are read
        // once and marked ready, and only then does the loop start saving edits, which
        // updateSettings queues only once ready is true.
        viewModelScope.launch {
            try {
                store.migrateOperatorDetails { loadOperatorProfile() }
            } catch (error: Exception) {
                // Cancellation is rethrown so that a cleared view model is not reported as a
                // migration failure.
                if (error is CancellationException) throw error
                storageError("Не удалось перенести данные оператора из QSO.")
            }
            // Only the first stored value is taken; later store changes are not pulled back into
            // the UI.
            val persisted = store.values.first()
            // The radio model is restored before ready becomes true.
            radio.restoreSettingsModel(persisted.radioProfile)
            mutableUi.update {
                it.copy(settings = persisted, ready = true)
            }
            // Suspends until writes is closed in onCleared. Each value received is the newest
            // pending one, and an IOException only sets the storage error.
            for (settings in writes) try { store.save(settings) } catch (e: IOException) { storageError("Не удалось сохранить настройки.") }
        }
    }

    /**
     * Takes effect at the capture loop's next read, which starts or finishes the non-primary
     * decoders.
     */
    internal fun showModelComparison(visible: Boolean) {
        comparingModels = visible
    }

    /**
     * Ignored until settings are ready. updateAndGet may call edit more than once when updates
     * race, so edit must have no side effects.
     */
    fun updateSettings(edit: (DecoderSettings) -> DecoderSettings) {
        if (!ui.value.ready) {
            return
        }
        // Read before the update so the operator and profile check compares old settings with new.
        val previous = ui.value.settings
        val next = mutableUi.updateAndGet {
            it.copy(settings = edit(it.settings))
        }.settings
        // A change of operator or macro profile cancels the QSO preview, and a QSO still in
        // progress moves to the new macro profile.
        if (previous.operator != next.operator || previous.macroProfile != next.macroProfile) {
            qsoCoordinator.cancelPreview()
            if (qso.value.id.isNotBlank() && qso.value.status == QsoStatus.InProgress) {
                qsoCoordinator.edit(next) {
                    it.copy(
                        profile = next.macroProfile
                    )
                }
            }
        }
        // Never waits: on the conflated channel a newer value replaces one not yet saved.
        writes.trySend(next)
    }

    /**
     * Only the threshold, bandwidth, tone and speed fields return to their defaults; input, model
     * and the other settings stay as they are.
     */
    fun resetDsp() {
        val defaults = DecoderSettings()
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

    /**
     * Choosing the current input does nothing. stop only cancels the job, so the old capture may
     * still be ending; if the UI already shows no active receiver, the audio state is reset to
     * Stopped at once.
     */
    fun input(input: AudioInput) {
        if (input == ui.value.settings.input) return
        stop("Источник аудио изменён")
        updateSettings { it.copy(input = input) }
        if (!ui.value.active) mutableUi.update { it.copy(audio = AudioState.Stopped()) }
    }

    /**
     * endpoint is null when id is null or not listed, and that clears the saved preference. The
     * method returns early only when both the selected id and the saved key already match.
     */
    fun usb(id: Int?) {
        val endpoint = ui.value.usb.firstOrNull { it.id == id }
        if (ui.value.usbId == id && ui.value.settings.usbPreference == endpoint?.key) return
        stop("Вход USB Audio изменён")
        mutableUi.update { it.copy(usbId = id) }
        updateSettings { it.copy(usbPreference = endpoint?.key) }
    }

    /**
     * A selected id survives only while its device is still listed; otherwise it becomes null.
     */
    fun refreshUsb() {
        val usb = controller.usbInputs()
        mutableUi.update { state ->
            state.copy(usb = usb, usbId = state.usbId.takeIf { id -> usb.any { it.id == id } })
        }
    }

    /**
     * Builds one calibration point or throws IllegalArgumentException with the message to show. It
     * checks in turn for a clean USB capture, fresh CAT with no split or TX, native CAT readings
     * when the rig reports them, a tuning unchanged for 120 ms, and a usable peak.
     */
    internal fun calibrationSample(referenceHz: Long, pickedAudioHz: Int?): CalibrationSample {
        val state = ui.value
        val audio = state.audio as? AudioState.Capturing
        // The route key counts only for USB input that has delivered frames and is neither
        // silenced nor clipped.
        val route = audio?.format?.routeKey?.takeIf {
            audio.format.source == AudioInput.Usb &&
                state.level.run { frames > 0 && !silenced && !clipped }
        } ?: throw IllegalArgumentException("Запустите USB Audio и убедитесь, что сигнал не перегружен")
        // split must be reported as false, so an unknown split is rejected, while an unknown
        // transmitting state passes.
        val tuning = radio.context.value?.tuning?.takeIf {
            it.fresh(System.nanoTime()) && it.split == false && it.transmitting != true
        } ?: throw IllegalArgumentException("Нужен свежий CAT в CW без SPLIT")
        // With nativeMetadata, the display, pitch and RIT must all be known.
        if (tuning.nativeMetadata && (
                tuning.display == null || tuning.pitchHz == null || tuning.ritHz == null
            )
        ) throw IllegalArgumentException("Дождитесь показаний CAT для CW pitch, дисплея и RIT")
        // The last decoded frame must have the same tuning (timestamp ignored) and be at least 120 ms old.
        val frameAge = lastFrameTuning.get()
            ?.takeIf { it.first == tuning.copy(sampledNanos = 0L) }
            ?.second
        if (frameAge == null || System.nanoTime() - frameAge < 120_000_000L) {
            throw IllegalArgumentException("Дождитесь устойчивого пика после перестройки VFO")
        }
        // Without a pick, the selected-peak rule applies. With a pick, the nearest peak within 30
        // Hz is taken: a pick of 700 with peaks at 690 and 745 gives 690, and with only 745 the
        // call throws.
        val visibleHz = if (pickedAudioHz == null) {
            selectedPeak()
        } else {
            frame.value?.spectrum?.peaks
                ?.minByOrNull { abs(it.hz - pickedAudioHz) }
                ?.takeIf { abs(it.hz - pickedAudioHz) <= 30 }
                ?.hz
        } ?: throw IllegalArgumentException("Выберите устойчивый пик известного сигнала")
        // The reference ties the VFO reading and the visible audio peak to the known RF frequency.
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
        // Both points must come from one route and an identical receiver setup; otherwise require
        // throws IllegalArgumentException with this message.
        require(
            first.route == second.route && left.rig == right.rig && left.vfo == right.vfo &&
                left.sideband == right.sideband && left.pitchHz == right.pitchHz && left.display == right.display &&
                left.ritHz == right.ritHz,
        ) { "Между точками изменилась конфигурация приёмника" }
        // The second point's tuning is the one verified, and the wall-clock time in ms serves as
        // the calibration revision. Because updateSettings is ignored before ready, nothing is
        // stored at that stage.
        val calibration = RfCalibration.verify(
            tuning = right,
            route = second.route,
            display = display,
            pitchHz = pitch,
            ritHz = rit,
            first = first.reference,
            second = second.reference,
            revision = System.currentTimeMillis(),
        )
        // The RF-axis flag and its calibration are set in one edit, so the flag is never on without
        // the verified calibration.
        updateSettings { it.copy(preferRfAxis = true, rfCalibration = calibration) }
    }

    /**
     * Switches to manual tone and clamps hz into the full spectrum range.
     */
    fun setTone(hz: Int) {
        updateSettings {
            it.copy(autoTone = false, manualTone = hz.coerceIn(SpectrumRange.Full.frequencies))
        }
    }

    /**
     * Leaving auto freezes the tone at the frame's detected tone, or keeps the previous manual
     * tone when no tone is detected. Entering auto leaves manualTone unchanged.
     */
    fun toggleTone() {
        if (ui.value.settings.autoTone) {
            val current = frame.value
            val tone = current?.toneHz
                ?: ui.value.settings.manualTone
            setTone(tone)
        } else {
            updateSettings { it.copy(autoTone = true) }
        }
    }

    /**
     * While paused, the shown text, candidates, excerpt and split text stay frozen and publish
     * updates only the live copies; resuming copies the live values back.
     */
    fun pauseView() {
        mutableUi.update {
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

    fun permissionDenied() {
        // Sets the decoder to Error directly, the same result decoderFor gives for NoPermission.
        mutableUi.update { it.copy(audio = AudioState.NoPermission, decoder = DecoderState.Error) }
    }

    /**
     * A confirmed station survives the clear. Raising transcriptRevision tells publish and the
     * session writer that text produced before the clear must not be shown.
     */
    fun clearTranscript() {
        mutableUi.update {
            it.copy(
                splitText = RxDecoderTexts(),
                text = "",
                liveText = "",
                dspDiagnostic = "",
                liveSplitText = RxDecoderTexts(),
                aiDiagnostics = emptyMap(),
                comparisonExcerpt = null,
                candidates = emptyList(),
                liveComparisonExcerpt = null,
                station = it.station?.takeIf(Station::confirmed),
                liveCandidates = emptyList(),
                transcriptRevision = it.transcriptRevision + 1,
            )
        }
    }

    /**
     * The URI is set before the restart so the new capture opens this file. stop cancels without
     * waiting, and start goes ahead because the old job is cancelled; runCapture then joins it
     * first. input returns early when WAV is already chosen.
     */
    fun useWav(uri: Uri) {
        wavUri = uri
        stop("Открыт другой WAV-файл")
        input(AudioInput.Wav)
        start()
    }

    fun start() {
        val state = ui.value
        // An active receiver is restarted only after its capture job was cancelled.
        if (!state.ready || state.active && capture?.isCancelled != true) return
        // The replaced job is joined inside runCapture, not here, so start returns at once.
        val previous = capture
        capture = viewModelScope.launch {
            runCapture(previous, state)
        }
    }

    /**
     * Does nothing when there is no job or it has finished. Only the first reason is kept until
     * the capture ends; cancel returns at once and runCapture's cleanup sets the final state.
     */
    fun stop(reason: String = "Приём остановлен") {
        val job = capture ?: return
        if (job.isCompleted) return
        endReason.compareAndSet(null, reason)
        job.cancel()
    }

    /**
     * Returns false for a value Callsigns rejects, or when the session changed between reading and
     * updating the state. The station is stored as confirmed and written to the database in the
     * background, but only when there is a session.
     */
    fun selectStation(value: String): Boolean {
        if (!Callsigns.isCandidate(value)) return false
        val activeId = ui.value.sessionId
        val result = mutableUi.updateAndGet { state ->
            if (state.sessionId != activeId) state else state.copy(station = Station(value, confirmed = true))
        }
        if (result.sessionId != activeId) return false
        activeId?.let {
            viewModelScope.launch {
                try {
                    dao.confirm(
                        DetectedCallsign(
                            sessionId = it,
                            value = value,
                            utcMs = System.currentTimeMillis(),
                            confirmed = true,
                        ),
                    )
                } catch (error: Exception) {
                    // Cancellation is rethrown rather than reported.
                    if (error is CancellationException) throw error
                    storageError("Не удалось сохранить позывной.")
                }
            }
        }
        return true
    }

    /**
     * Works only for the confirmed station. The RF frequency is filled in only when there is a
     * selected peak and a calibrated axis equal to the one last published to rf. Otherwise the
     * mapping is AF and no calibration revision is stored. Returns true once the reply is handed
     * over.
     */
    fun reply(station: String, lastRx: String): Boolean {
        val state = ui.value
        if (state.station?.takeIf(Station::confirmed)?.value != station) return false
        val cat = radio.context.value?.takeIf { it.fresh(System.nanoTime()) }
        val tone = selectedPeak(state)
        // Only a USB capture supplies a route for RF mapping.
        val capturedRoute = (state.audio as? AudioState.Capturing)?.format?.takeIf {
            it.source == AudioInput.Usb
        }?.routeKey
        val mapping = RfAxisMapper.resolve(
            route = capturedRoute,
            tuning = cat?.tuning,
            calibration = state.settings.rfCalibration,
            now = System.nanoTime(),
        )
        // Requiring the published axis keeps the reply on the same mapping the waterfall shows.
        val axis = mapping.axis?.takeIf { it == rf.value.axis }
        val rf = tone?.let { axis?.toRf(it.toDouble()) }
        qsoCoordinator.reply(
            call = station,
            text = lastRx,
            context = QsoDraft(
                rfHz = rf,
                rxSessionId = state.sessionId,
                vfoHz = cat?.rfHz,
                toneHz = tone,
                mode = cat?.mode,
                mapping = if (rf != null) "Calibrated" else "AF",
                calibration = axis?.revision.takeIf { rf != null },
            ),
            settings = state.settings,
        )
        return true
    }

    /**
     * Selects the call first and stops if that fails. In BOTH mode, when the DSP text has no match
     * for the call, the AI text is used if it has one. The reply carries at most the last 500
     * characters.
     */
    fun replyFromReceiver(call: String): Boolean {
        if (!selectStation(call)) return false
        val state = ui.value
        val spacing = CwVocabulary.Spacing(state.settings.cwWords.toSet())
        val primary = spacing.format(state.liveText)
        val rx = if (
            state.settings.decoderMode == DecoderMode.BOTH &&
            Callsigns.matches(primary).none { Callsigns.fromReceived(it.value) == call }
        ) {
            spacing.format(state.liveSplitText.ai).takeIf { segment ->
                Callsigns.matches(segment).any { Callsigns.fromReceived(it.value) == call }
            } ?: primary
        } else primary
        return reply(call, rx.trim().takeLast(500))
    }

    /**
     * Returns silently when no details are open. channelId 0 means the session's main channel,
     * with its selected tone, RF, mapping and calibration. Any other channel must list this
     * callsign; it takes the tone of its latest toned segment by sequence and gets no RF and AF
     * mapping.
     */
    fun replyFromHistory(station: String, lastRx: String, channelId: Long = 0) {
        val detail = details.value ?: return
        val session = detail.session
        if (channelId != 0L && detail.callsigns.none { it.channelId == channelId && it.value == station }) return
        val tone = if (channelId == 0L) session.selectedToneHz else detail.segments
            .filter { it.channelId == channelId && it.toneHz != null }
            .maxByOrNull { it.sequence }?.toneHz
        qsoCoordinator.reply(
            call = station,
            text = lastRx,
            context = QsoDraft(
                rfHz = if (channelId == 0L) session.selectedRfHz else null,
                rxSessionId = session.id,
                vfoHz = session.rfHz,
                toneHz = tone,
                mapping = if (channelId == 0L) session.mapping.orEmpty() else "AF",
                calibration = if (channelId == 0L) session.calibration else null,
            ),
            settings = ui.value.settings,
        )
    }

    // Nearest spectrum peak to the target tone, accepted only within 30 Hz of it.
    private fun selectedPeak(state: ReceiverUi = ui.value): Int? {
        // Only a frame that has a signal counts.
        val signal = frame.value?.takeIf { it.signal } ?: return null
        // The target is the detected tone in auto mode, otherwise the manual tone.
        val target = (if (state.settings.autoTone) signal.toneHz else state.settings.manualTone) ?: return null
        return signal.spectrum.peaks.minByOrNull { abs(it.hz - target) }?.hz?.takeIf { abs(it - target) <= 30 }
    }

    fun editQso(edit: (QsoDraft) -> QsoDraft) = qsoCoordinator.edit(ui.value.settings, edit)

    /**
     * Refused while transmitting. The macro profile follows the reopened row only when the row
     * names a known profile.
     */
    fun openQso(row: QsoRow) {
        if (radio.transmission.value.active) return
        qsoCoordinator.reopen(row, ui.value.settings)
        updateSettings {
            it.copy(
                macroProfile = row.profile.takeIf { value -> value in Macros.profiles } ?: it.macroProfile,
            )
        }
    }

    /**
     * The message is prepared at the radio's current speed.
     */
    fun prepareMessage() = qsoCoordinator.prepare(ui.value.settings, radio.ui.value.wpm)
    /**
     * Each part is cut to 256 characters.
     */
    fun addToQueue(body: String) = qsoCoordinator.changeQueue(ui.value.settings) { queue ->
        queue + QueuePart(body.take(256))
    }
    fun clearQueue() = qsoCoordinator.changeQueue(ui.value.settings) { emptyList() }

    /**
     * An index outside the queue leaves it unchanged.
     */
    fun editQueue(index: Int, part: QueuePart) {
        qsoCoordinator.changeQueue(ui.value.settings) { old -> old.mapIndexed { i, value -> if (i == index) part else value } }
    }

    /**
     * Moves the part at index by change places, or removes it when change is 0. For example, [A,
     * B, C] with index 0 and change 1 gives [B, A, C], while index 2 with change 1 leaves the
     * queue as it is.
     */
    fun changeQueue(index: Int, change: Int) {
        qsoCoordinator.changeQueue(ui.value.settings) { old ->
            val target = index + change
            // target is checked against the old indices. After the removal the list is one
            // shorter, so adding at any such target is still in range.
            if (index !in old.indices || change != 0 && target !in old.indices) {
                old
            } else {
                old.toMutableList().also { list ->
                    val value = list.removeAt(index)
                    if (change != 0) list.add(target, value)
                }
            }
        }
    }

    fun search(text: String) {
        historyQuery.value = text
    }

    /**
     * Null closes the details.
     */
    fun openDetails(id: String?) {
        detailId.value = id
    }

    /**
     * A failed delete sets the storage error; cancellation is rethrown.
     */
    fun deleteSession(id: String) {
        viewModelScope.launch {
            try {
                dao.delete(id)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                storageError("Не удалось удалить сеанс.")
            }
        }
    }

    /**
     * Returns null on success, or a message to show: the validation message, or a fixed one when
     * the write fails. The body is trimmed and upper-cased in the root locale, a null id gets a
     * fresh UUID, and the row is saved under the current macro profile. Cancellation and
     * non-Exception throwables are rethrown.
     */
    suspend fun saveMacro(id: String?, name: String, stage: Stage, body: String): String? {
        val normalizedBody = body.trim().uppercase(Locale.ROOT)
        Macros.validate(name, normalizedBody)?.let { return it }
        return runCatching {
            dao.saveMacro(
                MacroRow(
                    ui.value.settings.macroProfile,
                    id ?: UUID.randomUUID().toString(),
                    name.trim(),
                    stage.name,
                    normalizedBody
                )
            )
            null
        }.getOrElse {
            if (it is Exception && it !is CancellationException) "Не удалось сохранить макрос." else throw it
        }
    }

    suspend fun deleteMacro(macro: CwMacro) {
        // Default macros of the profile are never deleted.
        if (Macros.defaults(ui.value.settings.macroProfile).any { it.id == macro.id }) return
        // Database errors are not caught here and reach the caller.
        dao.deleteMacro(ui.value.settings.macroProfile, macro.id)
    }

    /**
     * Only the latest message is kept; dismissError clears it.
     */
    internal fun storageError(message: String) = mutableUi.update { it.copy(storageError = message) }
    fun dismissError() = mutableUi.update { it.copy(storageError = null) }

    /**
     * The capture loop: opens the chosen source, writes one session and feeds the DSP engine at
     * 12 kHz and the AI decoders until the source ends or the job is cancelled. Audio faults end
     * in NoDevice, RouteLost or Error; every other end in Stopped with the stop reason.
     */
    private suspend fun runCapture(previous: Job?, state: ReceiverUi) {
        // Set at once, on the caller's thread, so that a second start() sees an active receiver.
        mutableUi.update { it.copy(audio = AudioState.Initializing, decoder = decoderFor(AudioState.Initializing, null, it.paused)) }
        // The loop and its cleanup run on Dispatchers.Default.
        withContext(Dispatchers.Default) {
            // The previous capture closes its session and source before this one opens.
            previous?.join()
            // Clears the old frame so the decoder state reads Listening until the first new frame
            // arrives.
            mutableFrame.value = null
            // The last known audio state. The catches store a fault here, and the cleanup turns
            // Capturing or Initializing into Stopped.
            var audio: AudioState = AudioState.Initializing
            var source: AudioSource? = null
            var writer: SessionWriter? = null
            // True only when the source reported its end, not on cancellation or a fault.
            var ended = false
            var level = InputLevel()
            // These Ref holders are shared with the engine callbacks and helper functions, so
            // those see the values the loop updates.
            val settings = Ref.ObjectRef<DecoderSettings>().apply { element = ui.value.settings }
            val decoders = mutableMapOf<AiModel, LocalCwAiDecoder>()
            val primary = Ref.ObjectRef<AiModel?>()
            val receiver = Ref.ObjectRef<CwDecoderEngine?>()
            val tone = Ref.ObjectRef<Int?>()
            val trackedTone = Ref.ObjectRef<Int?>()
            val autoActive = Ref.BooleanRef()
            val diagnosticActive = Ref.BooleanRef()
            val sampleClock = Ref.LongRef()
            val frames = Ref.LongRef()
            // Cleared in the cleanup so that results from this capture's decoders stop updating
            // the comparison flows.
            val acceptAiUpdates = AtomicBoolean(true)
            val auto = AutoDecodePolicy()
            val output = RxOutputSelector()
            val readoutTracker = SpectrumReadoutTracker()
            // AI counts as ready only when the primary model has a running decoder and the
            // comparison reports Ready.
            fun aiReady() = primary.element?.let(decoders::containsKey) == true &&
                mutableAiComparison.value.availability == AiAvailability.Ready
            try {
                // Open failures fall through to the catches below and end as fault states.
                val opened = controller.open(state.settings.input, state.usbId, wavUri, state.settings.usbPreference)
                source = opened
                val format = opened.format
                audio = AudioState.Capturing(format)
                // The session gets an RF frequency only from fresh CAT; otherwise it gets null.
                val session = SessionWriter(dao, format, radio.context.value?.takeIf { it.fresh(System.nanoTime()) }?.rfHz, ::storageError)
                writer = session
                session.vocabulary = CwVocabulary.Spacing(settings.element.cwWords.toSet())
                // The session is open before the engine can emit any token.
                session.open()
                val engine = CwDecoderEngine(
                    settings.element.config(),
                    { onDspToken(session, autoActive, auto, tone, settings, receiver, output, it) },
                    { hz, at -> onToneChange(tone, autoActive, auto, session, output, sampleClock, decoders, settings, hz, at) },
                    { onFrame(format, settings, readoutTracker, trackedTone, session, format.source, frames, opened, it) },
                )
                receiver.element = engine
                // AUTO mode routes both decoders through the auto policy instead of the output
                // selector.
                autoActive.element = settings.element.decoderMode == DecoderMode.AUTO
                diagnosticActive.element = comparingModels
                // The decoders are in place before the first read.
                syncDecoders(primary, settings, diagnosticActive, decoders, format, sampleClock, acceptAiUpdates)
                // Microphone audio passes the tone normalizer, which also mixes it to mono, before
                // every decoder.
                val normalizer = MicrophoneToneNormalizer(format.rate).takeIf { format.source == AudioInput.Microphone }
                // The normalizer already produces mono, so in that case the resampler takes one
                // channel.
                val resampler = PcmResampler(format.rate, if (normalizer != null) 1 else format.channels)
                // 20 ms of audio per read.
                val buffer = ShortArray(format.rate / 50 * format.channels)
                while (true) {
                    currentCoroutineContext().ensureActive()
                    // count is in shorts across all channels; for 48 kHz stereo the buffer holds
                    // 48000 / 50 * 2 = 1920 shorts.
                    val count = opened.read(buffer)
                    // -1: the WAV file ended; 0: no data yet.
                    if (count < 0) { ended = true; break }
                    if (count == 0) continue
                    var peak = 0
                    // Takes the peak over all channels; abs of -32768 is 32768 as an Int.
                    for (i in 0 until count) peak = max(peak, abs(buffer[i].toInt()))
                    // rawStart is the source frame at which this read begins, passed to the
                    // native-rate AI input.
                    val rawStart = frames.element
                    frames.element += count / format.channels
                    // Level in dBFS from the peak, floored at 1 so that silence gives about -90
                    // dB; a peak of 32767 or more counts as clipped.
                    level = InputLevel((20 * log10(max(peak, 1) / 32768.0)).roundToInt(), peak >= 32767, opened.silenced, frames.element)
                    val latest = ui.value.settings
                    // Settings and the diagnostics flag are checked on each read, and the engine
                    // and decoders are reconfigured only when one of them changes.
                    if (latest != settings.element || comparingModels != diagnosticActive.element) {
                        settings.element = latest
                        diagnosticActive.element = comparingModels
                        autoActive.element = latest.decoderMode == DecoderMode.AUTO
                        session.vocabulary = CwVocabulary.Spacing(latest.cwWords.toSet())
                        engine.configure(latest.config())
                        syncDecoders(primary, settings, diagnosticActive, decoders, format, sampleClock, acceptAiUpdates)
                    }
                    // In auto mode the AI decoders follow the tracked tone, which moves only in
                    // steps of 15 Hz or more; otherwise they use the manual tone.
                    val aiTone = if (latest.autoTone) trackedTone.element else latest.manualTone
                    val mono = normalizer?.process(buffer, count, format.channels, aiTone)
                    val pcm = mono ?: buffer
                    val size = mono?.size ?: count
                    // CWNet takes the native rate through pushRaw, DeepCW the 12 kHz samples through push.
                    decoders.values.forEach { it.pushRaw(pcm, size, if (mono != null) 1 else format.channels, rawStart, aiTone) }
                    // Each resampled sample goes to the engine and then to every AI decoder.
                    // sampleClock counts these samples and is the time base for tokens, fragments
                    // and the auto policy.
                    resampler.process(pcm, size) { sample ->
                        engine.push(sample)
                        decoders.values.forEach { it.push(sample) { aiTone } }
                        sampleClock.element++
                    }
                    val sample = sampleClock.element
                    // Outside AUTO, the selector picks the decoder that is shown, and a true
                    // result puts a separator into the session.
                    if (!autoActive.element && output.select(latest.decoderMode, aiReady(), sample)) session.separator()
                    // The auto policy is passed only in AUTO mode, so only there does drainAi
                    // buffer fragments instead of writing them.
                    drainAi(decoders, primary.element, output, session, auto.takeIf { autoActive.element }, latest.decoderMode, sample)
                    // take returns null until a window is due.
                    if (autoActive.element) publishAuto(auto.take(sample, aiReady()), session)
                    // The UI is refreshed after every read.
                    publish(session, audio, level, auto.estimates, sample)
                    session.flushIfNeeded(System.nanoTime())
                }
            } catch (error: NoAudioDevice) {
                audio = AudioState.NoDevice(error.message.orEmpty())
            } catch (error: AudioRouteLost) {
                audio = AudioState.RouteLost(error.message.orEmpty())
            } catch (error: IOException) {
                audio = AudioState.Error(error.message.orEmpty())
            } catch (error: IllegalArgumentException) {
                // WavPcm16 and a missing WAV choice report an unusable file this way.
                audio = AudioState.Error(error.message.orEmpty())
            } finally {
                // NonCancellable lets the cleanup suspend and complete after the job was
                // cancelled.
                withContext(NonCancellable) {
                    // The engine's last tokens and the decoders' last fragments reach the session
                    // before it ends; only a WAV that ran to its end flushes the AI decoders.
                    receiver.element?.finish()
                    decoders.values.forEach { it.finish(ended) }
                    acceptAiUpdates.set(false)
                    // A pending stop reason wins over the fault's own message; a WAV that ended
                    // without a stop reason gives a null reason.
                    val reason = endReason.getAndSet(null) ?: audio.message()
                    val final = if (audio is AudioState.Capturing || audio is AudioState.Initializing) AudioState.Stopped(reason) else audio
                    // The source is closed before the last drain and the end of the session.
                    source?.close()
                    // Without a writer no session was created, so only the UI state is updated.
                    writer?.let {
                        drainAi(decoders, primary.element, output, it, auto.takeIf { autoActive.element }, settings.element.decoderMode, sampleClock.element)
                        // A forced take publishes whatever the auto policy still holds.
                        if (autoActive.element) publishAuto(auto.take(sampleClock.element, aiReady(), true), it)
                        it.complete(reason)
                        // The final publish shows the Stopped or fault state.
                        publish(it, final, level, auto.estimates, sampleClock.element)
                    } ?: mutableUi.update { it.copy(audio = final, decoder = decoderFor(final, frame.value, it.paused)) }
                }
            }
        }
    }

    /**
     * Every token reaches the session as DSP diagnostic text. In AUTO mode it is buffered for the
     * policy together with its tone, bandwidth and speed; otherwise it is written only if the
     * output selector accepts DSP at its sample.
     */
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
        if (autoActive.element) {
            auto.observe(
                DspFragment(token, tone.element, settings.element.bandwidth, receiver.element?.estimatedWpm),
            )
        } else if (output.accept(DecoderOrigin.DSP, token.sample, token.sample)) {
            writer.token(token, tone.element, settings.element.bandwidth, receiver.element?.estimatedWpm)
        }
    }

    /**
     * Called by the engine with the new tone, or null, and the sample position of the change.
     */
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
            // A forced take with available false publishes the pending window as DSP, with no
            // excerpt.
            if (autoActive.element) {
                publishAuto(auto.take(at, false, true), writer)
            }
            // The selector and the auto policy restart at the new segment; the policy is reset at
            // the current sample clock rather than at at.
            output.boundary(at)
            auto.reset(sampleClock.element)
            // Only DeepCW is told about the break.
            decoders[AiModel.DeepCW]?.discontinuity()
            // The flag is true in AI and BOTH modes.
            writer.nextTone(
                settings.element.decoderMode == DecoderMode.AI || settings.element.decoderMode == DecoderMode.BOTH,
            )
            // The station is cleared with the segment, even a confirmed one.
            mutableUi.update { it.copy(station = null) }
        }
        // A null tone after a tone counts as a change above, while a first tone after null starts
        // no segment.
        tone.element = hz
    }

    /**
     * Runs for each engine frame. It records how long the tuning has been stable, resolves the RF
     * axis, feeds the waterfall and readout, publishes the frame, updates the tracked tone and
     * notes frequencies in the session.
     */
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
        val frameTuning = cat?.tuning?.copy(sampledNanos = 0L)
        // Replaced only on a change, so the stored time marks when this tuning first appeared,
        // which calibrationSample needs for its 120 ms check.
        if (lastFrameTuning.get()?.first != frameTuning) {
            lastFrameTuning.set(frameTuning?.let { it to now })
        }
        // A route, and with it an RF axis, needs USB input that has delivered frames and is
        // neither silenced nor muted by the radio.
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
        // The tracked tone moves only on a jump of 15 Hz or more: from 700, a detection of 710
        // keeps 700 and a detection of 715 replaces it.
        if (detected != null) {
            if (trackedTone.element != null) {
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
        // The session is told about frequencies only when CAT or a snapped peak is present.
        if (cat != null || picked != null) {
            writer.noteFrequency(cat?.rfHz, picked, availability.axis)
        }
    }

    /**
     * Sets the primary model, which is none in DSP mode, and keeps a decoder only for the primary
     * unless diagnostics are on. It starts any decoder that is missing and then points the main
     * comparison at the primary's latest result.
     */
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
        primary.element = if (settings.element.decoderMode == DecoderMode.DSP) null else aiModel
        for (id in AiModel.entries) {
            // Without diagnostics only the primary model keeps a running decoder.
            if (!diagnosticActive.element && id != primary.element) {
                decoders.remove(id)?.finish(false)
                continue
            }
            // start may return null, which leaves the model without a decoder until the next sync
            // tries again.
            if (!decoders.containsKey(id)) {
                LocalAiComparison.start(
                    getApplication<Application>(),
                    viewModelScope,
                    id,
                    format.rate,
                    sampleClock.element,
                ) { result ->
                    if (acceptAiUpdates.get()) {
                        mutableModelDiagnostics.update { it + (id to result) }
                        val current = ui.value.settings
                        if (current.aiModel == id && current.decoderMode != DecoderMode.DSP) {
                            mutableAiComparison.value = result
                        }
                    }
                }?.let { decoders[id] = it }
            }
        }
        // Before the primary has a result, or in DSP mode, the main comparison falls back to idle
        // when AI is disabled and to DspOnly otherwise.
        mutableAiComparison.value = primary.element?.let { mutableModelDiagnostics.value[it] }
            ?: if (LocalAiComparison.idle.availability == AiAvailability.Disabled) {
                LocalAiComparison.idle
            } else {
                AiComparison(AiAvailability.DspOnly)
            }
    }

    /**
     * Empties the queue of every decoder. Every fragment goes to the session preview, but only the
     * primary model's fragments go further. In BOTH mode they feed split-call detection, and then
     * they go either to the auto policy or, through the selector, into the session.
     */
    internal fun drainAi(
        decoders: Map<AiModel, LocalCwAiDecoder>,
        primary: AiModel?,
        output: RxOutputSelector,
        writer: SessionWriter,
        auto: AutoDecodePolicy?,
        mode: DecoderMode,
        sample: Long,
    ) {
        decoders.forEach { (model, decoder) ->
            while (true) {
                val fragment = decoder.poll() ?: break
                writer.aiPreview(model, fragment)
                if (model != primary) continue
                if (mode == DecoderMode.BOTH) writer.observeSplitCall(fragment, sample)
                if (auto != null) {
                    auto.observe(fragment)
                } else if (output.accept(DecoderOrigin.AI, fragment.start, fragment.end)) {
                    writer.aiFragment(fragment, sample)
                }
            }
        }
    }

    /**
     * Null means no window was due. The excerpt is shown, a separator marks a change of origin,
     * and only the chosen side's pieces are written; take has already removed the other side's
     * pieces.
     */
    internal fun publishAuto(decision: AutoDecodePolicy.Decision?, writer: SessionWriter) {
        if (decision == null) return
        writer.showExcerpt(decision)
        if (decision.origin != writer.origin) writer.separator()
        when (decision.origin) {
            DecoderOrigin.DSP -> decision.dsp.forEach {
                writer.token(it.token, it.tone, it.bandwidth, it.wpm)
            }
            DecoderOrigin.AI -> decision.ai.forEach { writer.aiFragment(it) }
        }
    }

    /**
     * Copies the session's text and diagnostics into the UI state. Fields shown to the user stay
     * frozen while paused, and nothing computed before a transcript clear overwrites the cleared
     * state.
     */
    internal fun publish(
        writer: SessionWriter,
        audio: AudioState,
        level: InputLevel,
        estimates: Pair<Int, Int>?,
        sample: Long,
    ) {
        // The revision is read first; if clearTranscript runs before the update below,
        // sameRevision is false and the writer's older output is dropped.
        val revision = ui.value.transcriptRevision
        writer.clearDisplayIfRequested(revision, sample)
        val text = writer.displayText
        val latest = ui.value
        val visibleCandidates = writer.visibleCandidates(
            sample, latest.settings.decoderMode, audio is AudioState.Stopped,
        )
        val excerpt = writer.comparisonExcerpt
        val diagnostics = writer.aiDiagnostics
        // The split view shows the DSP diagnostic and, outside DSP mode, the diagnostic of the
        // chosen model.
        val split = RxDecoderTexts(
            dsp = writer.dspDiagnostic,
            ai = if (latest.settings.decoderMode == DecoderMode.DSP) {
                ""
            } else {
                diagnostics[latest.settings.aiModel].orEmpty()
            },
        )
        mutableUi.update { current ->
                val sameRevision = current.transcriptRevision == revision
                val text = if (sameRevision) text else current.liveText
                // A confirmed station stays; otherwise the newest visible candidate, or none,
                // takes its place.
                val station = current.station?.takeIf { it.confirmed }
                    ?: visibleCandidates.lastOrNull()?.let { Station(it) }
                current.copy(
                    audio = audio,
                    decoder = decoderFor(audio, frame.value, current.paused),
                    level = level,
                    sessionId = writer.getId(),
                    text = if (current.paused) current.text else text,
                    liveText = text,
                    origin = if (current.paused) current.origin else writer.origin.name,
                    dspDiagnostic = if (sameRevision) writer.dspDiagnostic else current.dspDiagnostic,
                    aiDiagnostics = if (sameRevision) diagnostics else current.aiDiagnostics,
                    comparisonExcerpt = if (sameRevision && !current.paused) excerpt else current.comparisonExcerpt,
                    liveComparisonExcerpt = if (sameRevision) excerpt else current.liveComparisonExcerpt,
                    splitText = if (sameRevision && !current.paused) split else current.splitText,
                    liveSplitText = if (sameRevision) split else current.liveSplitText,
                    autoEstimates = estimates,
                    station = if (sameRevision) station else current.station,
                    candidates = if (current.paused || !sameRevision) current.candidates else visibleCandidates,
                    liveCandidates = if (sameRevision) visibleCandidates else current.liveCandidates,
                )
            }
    }

    /**
     * The device watch and the radio close first, then the capture is cancelled; closing writes
     * ends the save loop started in init.
     */
    override fun onCleared() {
        deviceWatch.close()
        radio.close()
        stop()
        writes.close()
        super.onCleared()
    }

    /**
     * Stage.valueOf throws for an unknown stage name, and the catch on the macros flow reports
     * that as a storage error.
     */
    private fun MacroRow.toMacro(): CwMacro = CwMacro(id, name, Stage.valueOf(stage), body)

}
