package com.aldavo.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.aldavo.audio.AudioCaptureController
import com.aldavo.data.QsoExports
import com.aldavo.data.RxDatabase
import com.aldavo.data.SessionDetails
import com.aldavo.data.SessionSummary
import com.aldavo.data.SettingsStore
import com.aldavo.domain.AiModel
import com.aldavo.domain.CwMacro
import com.aldavo.domain.DecoderSettings
import com.aldavo.domain.Macros
import com.aldavo.domain.QsoDraft
import com.aldavo.domain.QueuePart
import com.aldavo.dsp.DecoderFrame
import com.aldavo.dsp.SpectrumReadout
import com.aldavo.integration.radio.RadioController
import com.aldavo.rig.RfAvailability
import com.aldavo.rig.RfTuning
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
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
import kotlinx.coroutines.launch

class CompanionViewModel(application: Application) : AndroidViewModel(application) {
    private val store = SettingsStore(application)
    private val database = RxDatabase.open(application)
    private val dao = database.rx()

    private val controller = AudioCaptureController(application)
    private val mutableUi = MutableStateFlow(ReceiverUi(usbInputs = controller.usbInputs()))
    private val mutableAiComparison = MutableStateFlow<AiComparison>(LocalAiComparison.idle)
    val aiComparison: StateFlow<AiComparison> = mutableAiComparison.asStateFlow()
    private val mutableModelDiagnostics = MutableStateFlow<Map<AiModel, AiComparison>>(emptyMap())
    val modelDiagnostics: StateFlow<Map<AiModel, AiComparison>> = mutableModelDiagnostics.asStateFlow()
    /**
     * Must be created before radio, because the bound reference below reads qsoCoordinator when
     * radio is built.
     */
    private val qsoCoordinator = QsoCoordinator(database, viewModelScope, store, ::storageError)
    private val exports = QsoExports(database.exports(), viewModelScope)
    internal val radio = RadioController(application, onMessage = qsoCoordinator::setRadioMessage)

    val ui: StateFlow<ReceiverUi> = mutableUi.asStateFlow()
    private val mutableFrame = MutableStateFlow<DecoderFrame?>(null)
    val frame: StateFlow<DecoderFrame?> = mutableFrame.asStateFlow()
    private val mutableReadout = MutableStateFlow(SpectrumReadout())
    val readout: StateFlow<SpectrumReadout> = mutableReadout.asStateFlow()
    private val mutableRf = MutableStateFlow(RfAvailability(message = "требуется активный USB Audio"))
    val rf: StateFlow<RfAvailability> = mutableRf.asStateFlow()
    private val lastFrameTuning = AtomicReference<Pair<RfTuning, Long>?>(null)
    private val waterfall = WaterfallProcessor()
    // Conflated: only the latest pending settings value gets saved.
    private val writes = Channel<DecoderSettings>(Channel.CONFLATED)
    private val historyQuery = MutableStateFlow("")
    /**
     * Keeps the query alive for 5 seconds after the last subscriber leaves. After a read error the
     * flow stops and keeps its last list.
     */
    val history: StateFlow<List<SessionSummary>> = historyQuery.flatMapLatest(dao::observeSummaries)
        .catch { storageError("Не удалось прочитать историю.") }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    private val detailId = MutableStateFlow<String?>(null)
    /**
     * With no id selected, details is null.
     */
    val details: StateFlow<SessionDetails?> = detailId.flatMapLatest {
        if (it == null) flowOf(null) else dao.observeDetails(it)
    }.catch { storageError("Не удалось открыть сеанс.") }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    /**
     * Eager, so macros load without a subscriber and show Macros.standard until the database
     * emits. A new query starts only when macroSource changes.
     */
    val macros: StateFlow<List<CwMacro>> = ui.map { it.settings.macroSource }.distinctUntilChanged()
        .flatMapLatest(dao::observeMacros)
        .catch { storageError("Не удалось прочитать макросы.") }
        .stateIn(viewModelScope, SharingStarted.Eagerly, Macros.standard)
    val qso: StateFlow<QsoDraft> = qsoCoordinator.current
    val queue: StateFlow<List<QueuePart>> = qsoCoordinator.queue
    private val endReason = AtomicReference<String?>()
    private val deviceWatch: AutoCloseable = controller.watch {
        mutableUi.update { it.copy(usbInputs = controller.usbInputs()) }
    }
    // Closes sessions left open by an interrupted run.
    private val repair: Job = viewModelScope.launch {
        val result = runCatching { dao.closeInterruptedSessions() }
        if (result.isFailure) {
            storageError("Не удалось восстановить историю RX.")
        }
    }

    init {
        viewModelScope.launch {
            // Runs only once settings are ready. collectLatest drops a card still being built when
            // a newer estimate arrives, and the null written back below is skipped by the early
            // return.
            ui.filter(ReceiverUi::ready).map { it.capture }.distinctUntilChanged().collectLatest { estimate ->
                if (estimate == null) return@collectLatest
                val card = captureCard(estimate.needless, debugEnabled(application), perfEnabled(application))
                mutableUi.update { it.copy(capture = null, captureCard = card) }
            }
        }
        viewModelScope.launch {
            try {
                store.migrateOperatorDetails { dao.latestOperatorDetails() }
            } catch (error: Exception) {
                // Cancellation is rethrown so the scope can stop; any other failure is only
                // reported, and settings still load below.
                if (error is CancellationException) throw error
                storageError("Не удалось перенести данные оператора из QSO.")
            }
            // Takes a single snapshot; later changes in the store do not reach the UI from here.
            val persisted = store.values.first()
            radio.restorePhase1Model(persisted.radioProfile)
            mutableUi.update {
                it.copy(settings = persisted, ready = true)
            }
            // Runs only after the stored settings are loaded, so a value sent earlier waits in the
            // conflated channel and only the newest is saved. An IOException is reported and the
            // loop keeps going; any other exception ends it.
            for (settings in writes) try { store.save(settings) } catch (e: IOException) { storageError("Не удалось сохранить настройки.") }
        }
    }

}
