package com.aldavo.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.aldavo.audio.AudioCaptureController
import com.aldavo.data.QsoExports
import com.aldavo.data.RxDao
import com.aldavo.data.RxDatabase
import com.aldavo.data.SessionDetails
import com.aldavo.data.SessionSummary
import com.aldavo.data.SettingsStore
import com.aldavo.domain.AiModel
import com.aldavo.domain.CwMacro
import com.aldavo.domain.DecoderSettings
import com.aldavo.domain.QsoDraft
import com.aldavo.domain.QueuePart
import com.aldavo.dsp.DecoderFrame
import com.aldavo.dsp.SpectrumReadout
import com.aldavo.integration.radio.RadioController
import com.aldavo.rig.RfAvailability
import com.aldavo.rig.RfTuning
import java.util.concurrent.atomic.AtomicReference
import kotlin.Pair
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CompanionViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Every lateinit field here throws UninitializedPropertyAccessException if read before it is
     * assigned.
     */
    internal lateinit var store: SettingsStore
    internal lateinit var database: RxDatabase
    internal lateinit var dao: RxDao
    private lateinit var controller: AudioCaptureController

    internal lateinit var mutableUi: MutableStateFlow<ReceiverUi>

    internal lateinit var mutableAiComparison: MutableStateFlow<AiComparison>
    private lateinit var aiComparison: StateFlow<AiComparison>
    private lateinit var mutableModelDiagnostics: MutableStateFlow<Map<AiModel, AiComparison>>
    private lateinit var modelDiagnostics: StateFlow<Map<AiModel, AiComparison>>
    /**
     * Volatile makes a write from one thread visible to readers on other threads, but a separate
     * read then write of this flag is not atomic.
     */
    @Volatile
    private var comparingModels = false
    private lateinit var qsoCoordinator: QsoCoordinator
    internal var wavUri: Uri? = null

    private lateinit var exports: QsoExports

    private lateinit var radio: RadioController
    /**
     * Other classes can only read this flow, because its setter is private.
     */
    lateinit var ui: StateFlow<ReceiverUi>
        private set
    internal lateinit var mutableFrame: MutableStateFlow<DecoderFrame>
    lateinit var frame: StateFlow<DecoderFrame>
        private set
    internal lateinit var mutableReadout: MutableStateFlow<SpectrumReadout>
    lateinit var readout: StateFlow<SpectrumReadout>
        private set
    private lateinit var mutableRf: MutableStateFlow<RfAvailability>
    lateinit var rf: StateFlow<RfAvailability>
        private set
    /**
     * The tuning and the Long sit in one Pair, so a single reference swap replaces both together
     * and a reader never sees one updated without the other.
     */
    private lateinit var lastFrameTuning: AtomicReference<Pair<RfTuning?, Long>>
    private lateinit var waterfall: WaterfallProcessor
    private lateinit var writes: Channel<DecoderSettings>
    private lateinit var historyQuery: MutableStateFlow<String>
    private lateinit var history: StateFlow<List<SessionSummary>>
    private lateinit var detailId: MutableStateFlow<String>
    private lateinit var details: StateFlow<SessionDetails?>
    private lateinit var macros: StateFlow<List<CwMacro>>
    private lateinit var qso: StateFlow<QsoDraft>
    private lateinit var queue: StateFlow<List<QueuePart>>
    /**
     * Starts as null, and atomic access lets any thread set or read it without a lock.
     */
    internal val endReason = AtomicReference<String?>(null)
    private lateinit var deviceWatch: AutoCloseable
    internal lateinit var repair: Job

    private var capture: Job? = null
}
