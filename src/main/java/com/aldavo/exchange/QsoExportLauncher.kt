/*
 * Hands a QSO to another app, either directly through an explicit activity intent or as an ADIF
 * file the user saves through a document picker, and records each attempt's outcome in the model's
 * exports store. Each path keeps a pending attempt id, plus a launched flag. These are set in
 * begin, cleared by the matching result callback, and written to and read from the saved-state
 * bundle, so an activity recreated mid-handoff can still settle the attempt. The busy flag allows
 * only one attempt at a time. If an attempt is still pending after the activity resumes and no
 * result has settled it, resumed marks it Unknown.
 */
package com.aldavo.exchange

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.aldavo.data.ExportStatus
import com.aldavo.data.QsoExportAttempt
import com.aldavo.data.QsoExports
import com.aldavo.integration.radio.active
import com.aldavo.ui.CompanionViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Activity-scoped launchers for QSO handoff and ADIF export, with their pending state and results. */
class QsoExportLauncher(
    private val activity: ComponentActivity,
    private val model: () -> CompanionViewModel,
) {
    /**
     * Derived from this app's own package name; refresh requires the resolved activity to belong
     * to it, and launchIntent uses it as the explicit component.
     */
    private val target = QsoExchange.targetPackage(activity.applicationContext.packageName)
    var compatible by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    /**
     * Pending state: an id is set when an attempt starts, and its launched flag only after the
     * launcher call returns without throwing; restore and resumed rely on that split.
     */
    private var directId: String? = null
    private var adifId: String? = null
    private var adifBytes: ByteArray? = null
    private var directLaunched = false
    private var adifLaunched = false

    private val direct: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val fields = result.data?.takeIf { result.resultCode == Activity.RESULT_OK }
        // Fields are decoded only for RESULT_OK; a decode failure becomes null, so the attempt is
        // still received, just without decoded data.
        val decoded = fields?.let { runCatching { QsoExchange.decodeResult(it.wireFields()) }.getOrNull() }
        // The stored id wins; if none is stored, the attempt id carried back in the decoded result
        // is used, and with neither there is nothing to record.
        val id = directId ?: decoded?.attemptId
        // Cleared before the coroutine runs, so a delayed check in resumed no longer sees this
        // attempt as pending.
        directId = null
        directLaunched = false
        activity.lifecycleScope.launch {
            try {
                id?.let { model().exports.receive(it, decoded) }
            } catch (e: Exception) {
                storageFailure(e)
            } finally {
                busy = false
            }
        }
    }
    private val document: ActivityResultLauncher<String> = activity.registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        val id = adifId
        val bytes = adifBytes
        adifId = null
        adifBytes = null
        adifLaunched = false
        activity.lifecycleScope.launch {
            try {
                id?.let {
                    // Chooses the outcome: no uri means the picker was dismissed (Cancelled);
                    // missing bytes means the payload was lost (Unknown); otherwise the write
                    // decides between AdifSaved and Error.
                    val status = when {
                        uri == null -> ExportStatus.Cancelled
                        bytes == null -> ExportStatus.Unknown
                        else -> try {
                            withContext(Dispatchers.IO) {
                                // Mode "wt" truncates an existing file; a null stream makes
                                // requireNotNull throw, which is caught below as Error.
                                requireNotNull(activity.contentResolver.openOutputStream(uri, "wt"))
                                    .use { it.write(bytes) }
                            }
                            ExportStatus.AdifSaved
                        } catch (cause: Exception) {
                            // Coroutine cancellation must propagate rather than be recorded as a
                            // failed export.
                            if (cause is CancellationException) throw cause
                            ExportStatus.Error
                        }
                    }
                    model().exports.complete(it, status)
                }
            } catch (e: Exception) {
                storageFailure(e)
            } finally {
                busy = false
            }
        }
    }
    private val open: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { }

    fun refresh() {
        val probe = launchIntent(QsoExchange.IMPORT)
        val info = activity.packageManager.resolveActivity(probe, 0)?.activityInfo
        // The handoff counts as compatible only if the import activity resolves, is exported and
        // enabled, and sits in the target package.
        compatible = info != null && info.exported && info.enabled && info.packageName == target
    }

    fun resumed() {
        refresh()
        // Only attempts whose launch actually went out are candidates for the Unknown fallback.
        val pendingDirect = directId?.takeIf { directLaunched }
        val pendingAdif = adifId?.takeIf { adifLaunched }
        if (pendingDirect == null && pendingAdif == null) return
        activity.lifecycleScope.launch {
            // Wait briefly so a pending result callback can settle the attempt first.
            delay(750)
            // If the user has left the screen again during the wait, the attempt is left pending
            // for a later resume.
            if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@launch
            try {
                // Comparing with the current field skips the attempt if the result callback
                // already cleared it or a new attempt replaced it.
                if (pendingDirect != null && pendingDirect == directId) {
                    directId = null; directLaunched = false
                    model().exports.complete(pendingDirect, ExportStatus.Unknown)
                }
                if (pendingAdif != null && pendingAdif == adifId) {
                    adifId = null; adifBytes = null; adifLaunched = false
                    model().exports.complete(pendingAdif, ExportStatus.Unknown)
                }
            } catch (e: Exception) {
                storageFailure(e)
            } finally {
                // Recomputed, not simply reset, because only one of the two paths may have been
                // settled here.
                busy = directId != null || adifId != null
            }
        }
    }

    fun send(request: QsoExchangeRequest) = begin(request, adif = false)
    fun export(request: QsoExchangeRequest) = begin(request, adif = true)

    private fun begin(request: QsoExchangeRequest, adif: Boolean) {
        // Rejects a second attempt while one is in flight, and any attempt while the radio
        // transmission reports active.
        if (busy || blocked()) return
        error = null; busy = true
        val id = request.attemptId
        // The ADIF bytes are built up front so save can carry them across recreation until the
        // picker returns.
        if (adif) { adifId = id; adifBytes = QsoAdif.write(request) } else directId = id
        activity.lifecycleScope.launch {
            var dispatched = false
            try {
                // The attempt is recorded before launching; blocked is checked again afterwards
                // because transmission may have started during the suspension.
                model().exports.begin(request, if (adif) QsoExports.ADIF else target)
                if (blocked()) {
                    model().exports.complete(id, ExportStatus.Cancelled)
                } else if (adif) {
                    // A slash in the callsign becomes a hyphen in the suggested file name, e.g.
                    // "AB1/P" gives "AB1-P.adi".
                    document.launch("${request.callsign.replace('/', '-')}.adi")
                    adifLaunched = true
                    dispatched = true
                } else {
                    refresh()
                    if (!compatible) {
                        model().exports.complete(id, ExportStatus.Unavailable)
                    } else {
                        direct.launch(launchIntent(QsoExchange.IMPORT, QsoExchange.encode(request)))
                        directLaunched = true; dispatched = true
                    }
                }
            } catch (e: ActivityNotFoundException) {
                refresh()
                // The ADIF picker missing counts as Error, the direct target missing as
                // Unavailable.
                model().exports.complete(id, if (adif) ExportStatus.Error else ExportStatus.Unavailable)
            } catch (e: SecurityException) {
                model().exports.complete(id, if (adif) ExportStatus.Error else ExportStatus.Unavailable)
            } catch (e: Exception) {
                storageFailure(e)
            } finally {
                // When something was dispatched, the result callback clears busy and the pending
                // id; otherwise they are cleared here.
                if (!dispatched) {
                    if (adif) { adifId = null; adifBytes = null } else directId = null
                    busy = false
                }
            }
        }
    }

    fun showInLog(attempt: QsoExportAttempt) {
        val logId = attempt.targetQsoId
        // Only an Imported attempt that knows its id in the target log can be opened there.
        if (busy || blocked() || attempt.result != ExportStatus.Imported || logId == null) return
        error = null
        try {
            open.launch(launchIntent(QsoExchange.OPEN, mapOf(
                "schemaVersion" to QsoExchange.VERSION,
                "sourceQsoId" to attempt.sessionId,
                "targetQsoId" to logId,
            )))
        } catch (e: ActivityNotFoundException) {
            refresh(); error = ExportStatus.Unavailable.label
        } catch (e: SecurityException) {
            error = ExportStatus.Unavailable.label
        }
    }

    fun restore(state: Bundle?) {
        directId = state?.getString("qso.direct")
        adifId = state?.getString("qso.adif")
        adifBytes = state?.getByteArray("qso.adif.bytes")
        directLaunched = state?.getBoolean("qso.direct.launched") == true
        adifLaunched = state?.getBoolean("qso.adif.launched") == true
        // An id saved without its launched flag never reached the other app, e.g. directId "a"
        // with directLaunched false yields ["a"], which is completed as Unknown and cleared.
        val abandoned = listOfNotNull(directId.takeUnless { directLaunched }, adifId.takeUnless { adifLaunched })
        if (!directLaunched) directId = null
        if (!adifLaunched) { adifId = null; adifBytes = null }
        // Busy is restored as true only while a launched attempt still awaits its result callback.
        busy = directId != null || adifId != null
        if (abandoned.isNotEmpty()) activity.lifecycleScope.launch {
            try { abandoned.forEach { model().exports.complete(it, ExportStatus.Unknown) } }
            catch (e: Exception) { storageFailure(e) }
        }
        refresh()
    }

    fun save(state: Bundle) {
        state.putString("qso.direct", directId)
        state.putString("qso.adif", adifId)
        state.putByteArray("qso.adif.bytes", adifBytes)
        state.putBoolean("qso.direct.launched", directLaunched)
        state.putBoolean("qso.adif.launched", adifLaunched)
    }

    private fun blocked() = model().radio.transmission.value.active
    private fun storageFailure(failure: Exception) {
        // Cancellation is rethrown; any other storage failure only sets the error text shown to
        // the user.
        if (failure is CancellationException) throw failure
        error = "Не удалось сохранить состояние передачи"
    }

    private fun launchIntent(action: String, fields: Map<String, Any?>? = null) =
        Intent(action).apply {
            // Both the IMPORT and OPEN actions are sent explicitly to the same activity class in
            // the target package.
            component = ComponentName(target, QsoExchange.IMPORT_ACTIVITY)
            if (fields != null) putExtra(QsoExchange.EXTRA, fields.wireBundle())
        }
}
