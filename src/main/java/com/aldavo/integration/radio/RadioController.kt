/*
 * Keeps a USB CAT link to a transceiver, publishes its telemetry, and gates and starts CW keying
 * through a second CP210x interface. USB attach and detach broadcasts, foreground changes and
 * profile selection all lead to refresh, which rebuilds the device list in the UI state, and to
 * autoConnect, which matches a stored binding and calls open. open launches catJob, which checks
 * permission, opens the port, identifies the rig and then polls samples into snapshot, catContext
 * and readiness until it is cancelled; its finally block stops keying and closes both ports.
 * Keying runs in order: inspectIdleLine opens the key port, confirmKeying, then prepare and send,
 * with txBlock deciding whether transmitting is allowed. All coroutines run in one scope on
 * Dispatchers.Main.immediate and switch to IO only for blocking work.
 */
package com.aldavo.integration.radio

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.aldavo.rig.CatSnapshot
import com.aldavo.rig.CwSideband
import com.aldavo.rig.KeyingPlan
import com.aldavo.rig.NativeRig
import com.aldavo.rig.RfTuning
import com.aldavo.rig.RigCommandEngine
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Manages the USB CAT connection and CW keying.
 * Only native profiles can transmit; INI-imported profiles remain read-only for CAT.
 */
class RadioController(
    private val app: Context,
    defaultModel: NativeRig = NativeRig.Ftdx10,
    internal val onTxReport: (TxReport) -> Unit = {}
) : RadioTelemetry, CwTransmission {
    // The SupervisorJob stops a failure in one child (catJob, keyCheckJob or txJob) from
    // cancelling the others. Main.immediate runs coroutine bodies, and the fields they change, on
    // the main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // May be null; every use goes through ?. or a null check, and a null manager is treated as
    // having no devices.
    internal val manager = app.getSystemService(UsbManager::class.java)
    internal val storage = RadioStorage(app)
    // Throws if no built-in profile matches defaultModel. This profile is the fallback for the
    // stored selection and the profile deleteProfile switches to.
    private val initial = storage.builtIns.first { it.native == defaultModel }
    // Starts with only the built-in profiles; the init coroutine replaces them with the full list
    // and the stored selection.
    internal val state = MutableStateFlow(RadioUi(storage.builtIns, initial, SerialConfig()))
    val ui = state.asStateFlow()
    // Moves to Connecting in open and to Ready after each good poll. A non-cancellation error sets
    // Fault, and invalidateCat sets Disconnected.
    private val radioState = MutableStateFlow<RadioReadiness>(RadioReadiness.Disconnected)
    override val readiness = radioState.asStateFlow()
    private val catContext = MutableStateFlow<RadioContext?>(null)
    override val context = catContext.asStateFlow()
    internal val txState = MutableStateFlow<TxState>(TxState.Idle)
    override val transmission: StateFlow<TxState> = txState.asStateFlow()
    // Set in open before the CAT job starts and cleared in its finally block; the USB receiver
    // compares it with detached devices.
    private var catDevice: UsbDevice? = null
    // Cleared by disconnect and by saving an INI profile, so autoConnect stays idle until connect
    // or an automatic select sets it again.
    private var reconnectEnabled = true
    // Device id that autoConnect already asked permission for, so it asks only once. refresh
    // clears it when that device disappears, so a replugged device is asked again.
    private var promptedDevice: Int? = null
    private var operatorActive = false
    private var foreground = false
    private var initialized = false
    private var closed = false
    // While it is not completed, open and autoConnect refuse to start another connection.
    private var catJob: Job? = null
    // The interface 1 port, kept only after its idle level was verified. closePort releases it.
    private var keyPort: Cp210xPort? = null
    internal var keyCheckJob: Job? = null
    // Last polled sample; invalidateTelemetry clears it, and txBlock treats null as no fresh
    // telemetry.
    private var snapshot: CatSnapshot? = null
    // System.nanoTime of the last sample, read by freshCat.
    @Volatile
    private var snapshotAt = 0L
    // When true, the poll loop also reads RF settings, but only for native profiles in a CW
    // sideband while neither the rig nor local keying is transmitting.
    @Volatile
    var rfMetadataRequested = false
    // A nanoTime deadline; muteRx stays true until System.nanoTime passes it.
    @Volatile
    internal var muteUntil = 0L
    // Stored by prepare, consumed by send and cleared by every stopWithReason call.
    private var plan: Pair<String, KeyingPlan>? = null
    internal var txJob: Job? = null
    // The reason recorded when an active transmission is stopped.
    internal var stopDetail: String? = null
    // Frequency, VFO and mode captured at send. The poll loop stops the transmission when a sample
    // no longer matches them.
    internal var txTuning: Triple<Long?, String?, String?>? = null

    // Reacts to both attach and detach broadcasts.
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val attached = catDevice
            val detached = if (intent.action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
                IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            } else {
                null
            }
            // The bound device counts as gone when the detached device has its id, or when it is
            // no longer in the device list, which also covers attach events after it vanished.
            if (attached != null && (detached?.deviceId == attached.deviceId || find(attached.deviceId) == null)) {
                invalidateCat("USB отключён")
            }
            // Refresh and autoConnect run after every USB change, so a device that comes back
            // reconnects on its own.
            refresh()
            autoConnect()
        }
    }

    // The receiver is registered before profiles finish loading. Until initialized is set,
    // autoConnect and open return early.
    init {
        register(receiver, IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        })
        // Loads the profiles on IO and picks the stored selection, or initial if it is absent,
        // together with that profile's serial config. Only then does it set initialized, which
        // opens the gate for autoConnect and open.
        scope.launch {
            val profiles = withContext(Dispatchers.IO) { profiles(app) }
            val selected = profiles.firstOrNull { it.id == storage.selected } ?: initial
            state.update {
                it.copy(
                    profiles = profiles,
                    selected = selected,
                    serial = storage.config(selected.id)
                )
            }
            initialized = true
            refresh()
            autoConnect()
        }
    }

    /** True while local keying is active, a mute window is pending or CAT reports transmit. */
    val muteRx: Boolean
        get() = transmission.value.active || System.nanoTime() < muteUntil ||
            context.value?.transmitting == true

    // On true, the job waits for a cancelled catJob to finish its cleanup before autoConnect runs,
    // because autoConnect refuses while that job is incomplete. On false, CAT is torn down.
    fun foreground(value: Boolean) {
        if (closed) return
        foreground = value
        if (value) {
            refresh()
            scope.launch {
                // Only a cancelled job is awaited. A running one is left alone, and autoConnect
                // then returns because it is still active.
                catJob?.takeIf { it.isCancelled }?.join()
                autoConnect()
            }
        } else {
            invalidateCat("CAT приостановлен в фоне")
        }
    }

    // Losing focus stops any prepared or sending attempt. txAllowed and txBlock are recomputed in
    // both cases.
    fun operatorActive(value: Boolean) {
        operatorActive = value
        if (!value) {
            stopWithReason("Приложение потеряло фокус")
        }
        val block = txBlock()
        state.update { it.copy(txAllowed = block == null, txBlock = block ?: "") }
    }

    // Runs once. Setting foreground to false blocks further connections, and the scope is
    // cancelled only after catJob has finished, so its port cleanup completes first.
    fun close() {
        if (closed) return
        closed = true
        foreground = false
        app.unregisterReceiver(receiver)
        invalidateCat("CAT отключён")
        scope.launch {
            catJob?.join()
            scope.cancel()
        }
    }

    // Builds one UsbRadio per device, sorted by id. The title is vendor:product in hex, e.g.
    // 10C4:EA70, and the details list each interface with its endpoint addresses and the port
    // count.
    fun refresh() {
        val devices = manager?.deviceList.orEmpty().values.sortedBy { it.deviceId }.map { device ->
            val ports = Cp210xPort.ports(device)
            UsbRadio(
                id = device.deviceId,
                title = "%04X:%04X".format(device.vendorId, device.productId),
                details = Cp210xPort.interfaces(device).joinToString(" · ") { item ->
                    val endpoints = (0 until item.endpointCount).joinToString("/") {
                        "%02X".format(item.getEndpoint(it).address)
                    }
                    "#${item.id} class ${item.interfaceClass} [$endpoints]"
                } + " · портов ${ports.size}",
                ports = ports.map(UsbInterface::getId),
                permitted = manager?.hasPermission(device) == true
            )
        }
        // Forgets the prompted device once it is unplugged, so a later attach can ask again.
        if (promptedDevice !in devices.map(UsbRadio::id)) {
            promptedDevice = null
        }
        state.update {
            // Every port of every device is a candidate for INI profiles; native profiles accept
            // only port 0 of a 10C4:EA70 device. The result is used only when exactly one
            // candidate exists: one dual device with ports 0 and 1 yields two pairs and no choice
            // under an INI profile, but (id, 0) under a native one.
            val preferred = devices.flatMap { device ->
                device.ports.filter { port ->
                    it.selected.native == null || (device.title == "10C4:EA70" && port == 0)
                }.map { device.id to it }
            }.singleOrNull()
            // A choice that is still present keeps its device and port; otherwise both fall back
            // to the preferred pair, or to null.
            val currentDevice = it.usbId.takeIf { id -> id in devices.map(UsbRadio::id) }
            it.copy(
                devices = devices,
                usbId = currentDevice ?: preferred?.let(Pair<Int, Int>::first),
                port = it.port.takeIf { currentDevice != null } ?: preferred?.let(Pair<Int, Int>::second)
            )
        }
    }

    // Applies only when no profile was stored, and matches built-ins by name.
    fun restoreSettingsModel(name: String) {
        if (storage.selected != null) return
        storage.builtIns.firstOrNull { it.name == name }?.let { select(it.id) }
    }

    fun select(id: String) = select(id, true)

    // Ignores unknown ids and the current profile. Otherwise it tears down CAT, stores the choice,
    // loads its serial config and clears the USB choice so refresh can pick a port. With auto set,
    // it waits for the old job before autoConnect.
    private fun select(id: String, auto: Boolean) {
        val selected = state.value.profiles.firstOrNull { it.id == id } ?: return
        if (selected == state.value.selected) return
        reconnectEnabled = auto
        invalidateCat("Выбран профиль ${selected.name}")
        storage.selected = selected.id
        state.update {
            it.copy(
                selected = selected,
                serial = storage.config(id),
                usbId = null,
                port = null
            )
        }
        refresh()
        if (auto) {
            scope.launch {
                catJob?.join()
                autoConnect()
            }
        }
    }

    // Accepts only a present device and one of its serial ports. It tears down CAT but does not
    // reconnect.
    fun choosePort(deviceId: Int, iface: Int) {
        val device = find(deviceId) ?: return
        if (Cp210xPort.ports(device).none { it.id == iface }) return
        invalidateCat("Выбран USB-интерфейс $iface")
        state.update { it.copy(usbId = deviceId, port = iface) }
    }

    // An open connection keeps the settings captured at open, so any change invalidates it before
    // the new value is saved.
    fun config(value: SerialConfig) {
        if (value == state.value.serial) return
        invalidateCat("Настройки порта изменены")
        storage.saveConfig(state.value.selected.id, value)
        state.update { it.copy(serial = value) }
    }

    // Reads the INI on IO. Cancellation is rethrown; other errors become a message in the log.
    fun importIni(uri: Uri) {
        scope.launch {
            try {
                val imported = withContext(Dispatchers.IO) { preview(app, uri) }
                state.update { it.copy(preview = imported) }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                val message = when (error) {
                    is SecurityException -> "Нет доступа к выбранному INI"
                    else -> error.message ?: "Ошибка импорта INI"
                }
                report(message)
            }
        }
    }

    fun dismissPreview() {
        state.update { it.copy(preview = null) }
    }

    // Only a preview with a parsed profile can be saved, and the preview is dismissed before the
    // save starts.
    fun savePreview() {
        val preview = state.value.preview ?: return
        if (preview.result.profile == null) return
        dismissPreview()
        scope.launch {
            try {
                val (id, profiles) = withContext(Dispatchers.IO) { saveIni(app, preview) }
                state.update { it.copy(profiles = profiles) }
                // Cleared here as well because select returns early when the id is unknown or
                // already selected.
                reconnectEnabled = false
                select(id, false)
                report("Профиль сохранён: ${state.value.selected.name}")
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                report(error.message ?: "Не удалось сохранить INI")
            }
        }
    }

    // Native profiles cannot be deleted. The controller switches to initial first, which tears
    // down CAT, and then deletes on IO.
    fun deleteProfile() {
        val selected = state.value.selected
        if (selected.native != null) return
        select(initial.id)
        scope.launch {
            val profiles = withContext(Dispatchers.IO) { deleteIni(app, selected) }
            state.update { it.copy(profiles = profiles) }
        }
    }

    // Needs a chosen device that is still present and a chosen port. It re-enables reconnect and
    // allows a permission prompt.
    fun connect() {
        val current = state.value
        val device = current.usbId?.let(::find)
        if (device == null) {
            report("Выберите обнаруженный USB serial-порт")
            return
        }
        val port = current.port ?: return
        reconnectEnabled = true
        open(current, device, port, true)
    }

    fun disconnect() {
        reconnectEnabled = false
        invalidateCat("CAT отключён оператором")
    }

    // Runs only after init, in the foreground, with reconnect enabled, no active job and the
    // controller not closed, and only for a stored binding that has a serial.
    private fun autoConnect() {
        if (!initialized || !foreground || !reconnectEnabled) return
        if (catJob?.isCompleted == false || closed) return
        val current = state.value
        val binding = storage.binding(current.selected.id) ?: return
        // A binding that names interface 1 of the vendor and dual product pair is ignored.
        if (binding.vid == Cp210xPort.vendor && binding.pid == Cp210xPort.dual && binding.iface == 1) return
        val serial = binding.serial ?: return
        val deviceList = manager?.deviceList.orEmpty().values
        // A single matching product without permission is taken as is, and open checks its serial
        // once permission is granted. Otherwise exactly one device with the stored serial must
        // match.
        val byProduct = deviceList.filter { it.vendorId == binding.vid && it.productId == binding.pid }
        // A single matching device without permission cannot report its serial yet.
        val device = byProduct.singleOrNull()?.takeIf { manager?.hasPermission(it) == false }
            ?: byProduct.filter { serialNumber(it) == serial }.singleOrNull()
            ?: return
        if (Cp210xPort.ports(device).none { it.id == binding.iface }) return
        val permission = manager?.hasPermission(device) == true
        if (!permission) {
            // Without permission, each device is prompted once.
            if (promptedDevice == device.deviceId) return
            promptedDevice = device.deviceId
        }
        state.update { it.copy(usbId = device.deviceId, port = binding.iface) }
        // Permission is requested only when it is missing, and the expected serial makes open
        // reject a different unit.
        open(current, device, binding.iface, !permission, serial)
    }

    private fun open(
        current: RadioUi,
        device: UsbDevice,
        port: Int,
        askPermission: Boolean,
        expectedSerial: String? = null
    ) {
        // Native profiles need a dual CP210x device on interface 0, and the port must be one of
        // the device's serial interfaces.
        if (!initialized || !foreground) return
        if (catJob?.isCompleted == false || manager == null) return
        if (current.selected.native != null && (!Cp210xPort.dual(device) || port != 0)) {
            report("Для Yaesu требуется CP2105 Enhanced COM, интерфейс 0")
            return
        }
        if (Cp210xPort.ports(device).none { it.id == port }) return
        // Set before the job starts, so a detach during connecting also tears it down.
        catDevice = device
        radioState.value = RadioReadiness.Connecting
        state.update { it.copy(busy = true) }
        report("Подключение USB, интерфейс $port")
        catJob = scope.launch {
            var communication: Cp210xPort? = null
            try {
                // With askPermission set, this suspends on the system dialog for up to 45 seconds.
                if (!manager.hasPermission(device) && (!askPermission || !permission(device))) {
                    throw IOException("Нет разрешения Android на USB")
                }
                // Checked after permission, since the serial may be unreadable before it is
                // granted.
                if (expectedSerial != null && serialNumber(device) != expectedSerial) {
                    throw IOException("USB-устройство отличается от сохранённой привязки")
                }
                // Updates the permitted flags now that permission may have changed.
                refresh()
                currentCoroutineContext().ensureActive()
                // NonCancellable lets the open finish and assign communication, so finally can
                // close a port that opened during cancellation. The next ensureActive then ends
                // the job.
                withContext(Dispatchers.IO + NonCancellable) {
                    communication = openPort(app, device, port, current)
                }
                currentCoroutineContext().ensureActive()
                val opened = requireNotNull(communication)
                val engine = RigCommandEngine(opened, current.serial.timeout)
                withContext(Dispatchers.IO) { handshake(current, engine) }
                // A readable serial gives a name-based UUID, so the same unit keeps the same
                // instanceKey across reconnects; without one, every connection gets a random key.
                val baseKey = "${current.selected.id}:${device.vendorId}:${device.productId}:$port"
                val instance = serialNumber(device)
                    ?.let { UUID.nameUUIDFromBytes(it.toByteArray()).toString() }
                    ?: UUID.randomUUID().toString()
                val instanceKey = "$baseKey:$instance"
                var reported = false
                // One sample per iteration until the job is cancelled.
                while (currentCoroutineContext().isActive) {
                    val sample = withContext(Dispatchers.IO) { readSample(engine, current) }
                    // A sample without a frequency ends the connection as a Fault.
                    val hz = sample.frequencyHz
                        ?: throw IOException("CAT не вернул частоту выбранного VFO")
                    val vfo = sample.vfo
                    snapshot = sample
                    snapshotAt = System.nanoTime()
                    val receivedAt = snapshotAt
                    val sideband = CwSideband.from(sample.mode)
                    // During local keying, any invalid CW state or a change from the tuning
                    // captured at send stops the transmission.
                    if (txState.value.active) {
                        val tuning = txTuning
                        if (!validCw(sample, duringTx = true) ||
                            tuning != Triple(hz, sample.vfo, sample.mode)
                        ) {
                            stopWithReason("Изменился режим, VFO или частота CAT")
                        }
                    }
                    val catRfSettings = if (
                        rfMetadataRequested && sideband != null && sample.transmitting != true &&
                        (!txState.value.active && current.selected.native != null)
                    ) {
                        withContext(Dispatchers.IO) { rfSettings(engine, sample) }
                    } else {
                        null
                    }
                    // RF data is published only when the mode maps to a CW sideband and the VFO is
                    // known.
                    val rf = if (sideband != null && vfo != null) {
                        RfTuning(
                            instanceKey,
                            vfo,
                            sideband,
                            hz,
                            receivedAt,
                            sample.split,
                            catRfSettings?.pitchHz,
                            sample.transmitting,
                            catRfSettings?.display,
                            catRfSettings?.ritHz,
                            current.selected.native != null
                        )
                    } else {
                        null
                    }
                    catContext.value = RadioContext(
                        hz,
                        vfo,
                        sample.mode,
                        sample.transmitting,
                        receivedAt,
                        rf
                    )
                    radioState.value = RadioReadiness.Ready
                    // On the first good sample only, the binding with its serial is stored for
                    // autoConnect and the connection is logged.
                    if (!reported) {
                        storage.rememberBinding(
                            current.selected.id,
                            UsbBinding(device.vendorId, device.productId, port, serialNumber(device))
                        )
                        report("Получен подтверждённый ответ CAT")
                        val profile = current.selected.native?.name
                            ?: "OmniRig/${current.selected.definition.protocol}"
                        val identity = "model=$profile usb=%04X:%04X interface=$port baud=${current.serial.baud}"
                            .format(device.vendorId, device.productId)
                        Log.i(
                            "AldaVoCat",
                            "$identity rfHz=$hz vfo=$vfo mode=${sample.mode} tx=${sample.transmitting} auto=${expectedSerial != null}"
                        )
                        reported = true
                    }
                    // txAllowed is recomputed on every poll because freshness, mode and RX state can
                    // change between samples.
                    val block = txBlock()
                    state.update {
                        it.copy(
                            busy = false,
                            connected = true,
                            txAllowed = block == null,
                            txBlock = block ?: ""
                        )
                    }
                    // Waits the configured poll interval in milliseconds.
                    delay(current.serial.poll)
                }
            } catch (error: Exception) {
                // Cancellation is rethrown, so the Disconnected state set by invalidateCat stays;
                // only real errors set Fault.
                if (error is CancellationException) throw error
                invalidateTelemetry()
                radioState.value = RadioReadiness.Fault
                report(error.message ?: "Ошибка USB CAT")
                Log.w(
                    "AldaVoCat",
                    "CAT failed interface=$port baud=${current.serial.baud} error=${error.javaClass.simpleName}"
                )
            } finally {
                // Runs on both error and cancellation. closePort suspends while joining jobs, so
                // NonCancellable lets it finish inside a cancelled coroutine.
                invalidateTelemetry()
                withContext(NonCancellable) {
                    closePort(communication)
                }
                catDevice = null
                state.update {
                    it.copy(
                        busy = false,
                        connected = false,
                        keyChecked = false,
                        keyConfirmed = false,
                        txAllowed = false
                    )
                }
            }
        }
    }

    // Telemetry is cleared first so txBlock reports stale data, then keying is stopped and the job
    // cancelled. Port cleanup happens later in the job's finally block.
    private fun invalidateCat(message: String) {
        invalidateTelemetry()
        radioState.value = RadioReadiness.Disconnected
        stopWithReason(message)
        catJob?.cancel()
        report(message)
    }

    private fun invalidateTelemetry() {
        snapshot = null
        snapshotAt = 0L
        catContext.value = null
        state.update {
            it.copy(
                connected = false,
                txAllowed = false,
                txBlock = "Нет свежей телеметрии CAT"
            )
        }
    }

    // Keeps the 12 newest messages, newest first.
    private fun report(message: String) {
        state.update { it.copy(message = message, log = (listOf(message) + it.log).take(12)) }
    }

    // Returns null when the device has gone or there is no manager.
    internal fun find(id: Int) = manager?.deviceList.orEmpty().values.firstOrNull { it.deviceId == id }

    // Reading the serial may throw without permission; an exception or a blank value yields null.
    private fun serialNumber(device: UsbDevice) = runCatching { device.serialNumber }.getOrNull()
        ?.takeIf(String::isNotBlank)

    // A unique action per request keeps stale broadcasts from matching. The outcome comes from
    // hasPermission and the device still being present, not from the broadcast, so a timeout just
    // falls through. The intent and listener are always released.
    private suspend fun permission(device: UsbDevice): Boolean {
        val usb = manager ?: return false
        val action = "${app.packageName}.USB_PERMISSION.${UUID.randomUUID()}"
        val response = CompletableDeferred<Unit>()
        val listener = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != action) return
                response.complete(Unit)
            }
        }
        val intent = PendingIntent.getBroadcast(
            app,
            0,
            Intent(action).setPackage(app.packageName),
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
        register(listener, IntentFilter(action))
        return try {
            usb.requestPermission(device, intent)
            withTimeoutOrNull(45_000) { response.await() }
            find(device.deviceId) != null && usb.hasPermission(device)
        } finally {
            intent.cancel()
            app.unregisterReceiver(listener)
        }
    }

    private fun register(receiver: BroadcastReceiver, filter: IntentFilter) {
        ContextCompat.registerReceiver(app, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /** Stores the key control line and its asserted level while no key port is open or being checked. */
    fun configureKey(line: ControlLine, asserted: Boolean) {
        if (keyPort != null || keyCheckJob?.isCompleted == false) return
        state.update { it.copy(keyLine = line, assertedOnMark = asserted) }
    }

    /** Changes keyer speed only while no local code can be transmitted. */
    fun keyingSpeed(wpm: Int) {
        // Speeds outside 12 to 25 are ignored. requestStop discards a prepared plan, because
        // prepare requires the plan's wpm to equal this value.
        if (wpm in 12..25 && !txState.value.active) {
            requestStop()
            state.update { it.copy(wpm = wpm) }
        }
    }

    /**
     * Opens CP2105 interface 1 (Standard COM) and verifies the idle level of the key line.
     */
    fun inspectIdleLine() {
        // Needs a connected native profile on port 0, no key check running and no key port open.
        val device = catDevice ?: return
        val current = state.value
        if (!current.connected || current.selected.native == null || current.port != 0 ||
            keyCheckJob?.isCompleted == false || keyPort != null || manager == null
        ) {
            return
        }
        keyCheckJob = scope.launch {
            var candidate: Cp210xPort? = null
            try {
                // The probe runs to completion even if the job is cancelled, so the port it opens
                // ends up in candidate and can be closed.
                withContext(Dispatchers.IO + NonCancellable) {
                    candidate = probeKeyPort(app, device, current)
                }
                currentCoroutineContext().ensureActive()
                // If the connection changed during the probe, the candidate stays set and finally
                // closes it.
                if (!state.value.connected || catDevice != device) return@launch
                keyPort = candidate
                // Cleared so finally does not close the port that was just kept.
                candidate = null
                state.update { it.copy(keyChecked = true) }
                report("CP2105 подтвердил логический уровень покоя ${current.keyLine.name}")
                Log.i(
                    "AldaVoCat",
                    "Standard interface=1 line=${current.keyLine.name} idleVerified=true"
                )
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                report(error.message ?: "Ошибка Standard COM")
            } finally {
                withContext(Dispatchers.IO + NonCancellable) { candidate?.close() }
            }
        }
    }

    // Needs a verified key port on a live connection. It recomputes the gate and clears a Fault
    // left by a previous transmission.
    fun confirmKeying() {
        if (keyPort == null || !state.value.keyChecked || !state.value.connected) return
        state.update { it.copy(keyConfirmed = true) }
        val block = txBlock()
        state.update { it.copy(txAllowed = block == null, txBlock = block ?: "") }
        if (txState.value is TxState.Fault) {
            txState.value = TxState.Idle
        }
    }

    // Rejects a new plan while sending, while blocked, or when the plan's wpm differs. The
    // duration is given in milliseconds: 2_500_000_000 ns becomes 2500.
    override fun prepare(attemptId: String, plan: KeyingPlan): Boolean {
        if (txState.value.active || txJob?.isCompleted == false || txBlock() != null) return false
        if (plan.wpm != state.value.wpm) return false
        this.plan = attemptId to plan
        txState.value = TxState.Prepared(plan.text, plan.durationNanos / 1_000_000)
        return true
    }

    // Needs a Prepared state, a stored plan, a key port and a snapshot. A gate that closed after
    // prepare turns Prepared into Stopped.
    override fun send(): Boolean {
        if (txState.value !is TxState.Prepared || txJob?.isCompleted == false) return false
        val (attemptId, plan) = plan ?: return false
        val port = keyPort ?: return false
        val catSnapshot = snapshot ?: return false
        if (txBlock() != null) {
            requestStop()
            return false
        }
        this.plan = null
        stopDetail = null
        txTuning = Triple(catSnapshot.frequencyHz, catSnapshot.vfo, catSnapshot.mode)
        val current = state.value
        txState.value = TxState.Transmitting(0, plan.characters, 0, plan.durationNanos / 1_000_000)
        // ATOMIC enters transmit even if the job is cancelled before dispatch; the cancellation
        // then takes effect at transmit's first suspension.
        txJob = scope.launch(start = CoroutineStart.ATOMIC) {
            transmit(plan, current, port, attemptId)
        }
        return true
    }

    override fun requestStop() = stopWithReason("STOP")

    // Prepared becomes Stopped, and Transmitting becomes Stopping with the reason kept and the job
    // cancelled. Other states are left as they are.
    internal fun stopWithReason(reason: String) {
        plan = null
        when (txState.value) {
            is TxState.Prepared -> txState.value = TxState.Stopped
            is TxState.Transmitting -> {
                stopDetail = reason
                txState.value = TxState.Stopping
                txJob?.cancel()
            }
            else -> {}
        }
    }

    // The field is cleared before the close, so nothing else picks up a closing port.
    internal suspend fun releaseKeyPort() {
        val port = keyPort ?: return
        keyPort = null
        withContext(Dispatchers.IO) { port.close() }
    }

    // The maximum age is 250 ms plus the poll interval, capped at 1600 ms and converted to ns. A
    // 500 ms poll allows 750 ms; a 1500 ms poll is capped at 1600 ms.
    internal fun freshCat(poll: Long): Boolean {
        val maximum = (250L + poll).coerceAtMost(1_600L) * 1_000_000
        return System.nanoTime() - snapshotAt <= maximum
    }

    // Returns the first failed check in this order, or null when transmitting is allowed. Being in
    // the background hides every later reason.
    private fun txBlock(): String? {
        val current = state.value
        val catSnapshot = snapshot
        return when {
            !foreground || !operatorActive -> "Приложение в фоне"
            current.selected.native == null -> "Профиль INI поддерживает только чтение CAT"
            catSnapshot == null || !freshCat(current.serial.poll) -> "Нет свежей телеметрии CAT"
            catSnapshot.mode !in setOf("CW-U", "CW-L") ->
                "Выберите CW на текущем диапазоне · ${catSnapshot.mode ?: "режим неизвестен"}"
            catSnapshot.vfo == null -> "CAT не подтвердил активный VFO"
            catSnapshot.split != false -> "Выключите SPLIT или проверьте его состояние"
            catSnapshot.transmitting != false -> "Трансивер не подтвердил RX"
            !current.keyConfirmed || keyPort == null -> "Проверьте Standard COM"
            current.serial.poll > 1_000L -> "Для CW нужен опрос CAT до 1000 мс"
            else -> null
        }
    }

    // split must be exactly false. During keying the transmit flag only has to be known; otherwise
    // it must report receive.
    private fun validCw(sample: CatSnapshot, duringTx: Boolean) =
        sample.mode in setOf("CW-U", "CW-L") && sample.vfo != null && sample.split == false &&
            if (duringTx) sample.transmitting != null else sample.transmitting == false
}

/**
 * Reads the profile list from storage; init calls it on IO.
 */
internal fun RadioController.profiles(app: Context): List<ProfileChoice> = storage.profiles()

/**
 * Storage reads the INI behind the URI and builds a preview.
 */
internal fun RadioController.preview(app: Context, uri: Uri): ProfilePreview = storage.preview(uri)

/**
 * Returns the saved profile id together with the refreshed list.
 */
internal fun RadioController.saveIni(app: Context, preview: ProfilePreview): Pair<String, List<ProfileChoice>> =
    storage.save(preview) to storage.profiles()

/**
 * Deletes the profile and returns the list without it.
 */
internal fun RadioController.deleteIni(app: Context, profile: ProfileChoice): List<ProfileChoice> {
    storage.delete(profile.id)
    return storage.profiles()
}

/**
 * open checks for a manager before launching the job that calls this.
 */
internal fun RadioController.openPort(app: Context, device: UsbDevice, port: Int, current: RadioUi): Cp210xPort =
    Cp210xPort.open(manager!!, device, port, current.serial)

/**
 * Only native profiles are identified; INI profiles skip the handshake.
 */
internal suspend fun handshake(current: RadioUi, engine: RigCommandEngine) {
    current.selected.native?.let { engine.identify(it) }
}

/**
 * Polls with the selected profile's command definition.
 */
internal suspend fun readSample(engine: RigCommandEngine, current: RadioUi): CatSnapshot =
    engine.poll(current.selected.definition)

internal suspend fun rfSettings(engine: RigCommandEngine, sample: CatSnapshot) = engine.readRfSettings(sample)

/**
 * Stops and awaits keying before the key port closes, then cancels and awaits any key check,
 * releases the key port and finally closes the CAT port.
 */
internal suspend fun RadioController.closePort(opened: Cp210xPort?) {
    stopWithReason("CAT недоступен")
    txJob?.join()
    keyCheckJob?.cancelAndJoin()
    releaseKeyPort()
    // Does nothing when no port was ever opened.
    withContext(Dispatchers.IO) { opened?.close() }
}

/**
 * Opens interface 1, drives the key line to its idle level and reads it back. With assertedOnMark
 * true, the line is set to false and must read false; reading the asserted level throws.
 */
internal fun RadioController.probeKeyPort(app: Context, device: UsbDevice, current: RadioUi): Cp210xPort {
    val opened = Cp210xPort.open(manager!!, device, 1, current.serial, true)
    try {
        // Drive the key line to its idle level and make sure it reads back that way
        opened.setLine(current.keyLine, !current.assertedOnMark)
        if (opened.lineState(current.keyLine) == current.assertedOnMark) throw IOException("Standard COM: уровень покоя не подтверждён")
    } catch (error: Exception) {
        // The caller never receives a port whose check threw, so it is closed here.
        opened.close()
        throw error
    }
    return opened
}
