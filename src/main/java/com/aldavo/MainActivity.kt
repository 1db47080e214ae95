/*
 * Hosts the Compose UI and connects Android system services to the view model. Three result
 * launchers pass the microphone permission answer, a chosen WAV document and a chosen INI document
 * to the model, and start picks which of them to launch from the current input setting. The export
 * launcher is built in onCreate, restored from and saved to the instance state bundle, and told
 * when the activity resumes. Lifecycle callbacks tell model.radio about foreground and operator
 * activity, with true sent after super and false sent before it.
 */
package com.aldavo

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.aldavo.domain.AudioInput
import com.aldavo.exchange.QsoExportLauncher
import com.aldavo.ui.BrandIntro
import com.aldavo.ui.CompanionApp
import com.aldavo.ui.CompanionViewModel

class MainActivity : ComponentActivity() {
    private val model: CompanionViewModel by viewModels()
    private lateinit var qsoExport: QsoExportLauncher
    /**
     * A grant starts capture and a refusal is reported through permissionDenied instead.
     */
    private val audioPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.start() else model.permissionDenied()
    }
    /**
     * A cancelled picker returns a null uri, and then useWav is not called.
     */
    private val wavDocument = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(model::useWav)
    }
    private val iniDocument = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(model.radio::importIni)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Its result launchers must be registered before the Activity is STARTED.
        qsoExport = QsoExportLauncher(this) { model }
        qsoExport.restore(savedInstanceState)
        setContent {
            // rememberSaveable keeps the flag across recreation, so after BrandIntro's callback
            // clears it the main app stays shown instead of the intro.
            var intro by rememberSaveable { mutableStateOf(true) }
            if (intro) BrandIntro { intro = false } else CompanionApp(
                model = model,
                start = ::start,
                pickWav = ::pickWav,
                appSettings = {
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
                },
                qsoExport = qsoExport,
                pickIni = { iniDocument.launch(arrayOf("*/*")) },
            )
        }
    }

    // A WAV input with no file chosen opens the picker; the other inputs need the microphone permission.
    private fun start() = when {
        // Example: with Microphone selected the permission request runs and its callback calls
        // model.start; with Wav selected and no wavUri the picker opens, and its callback only
        // calls useWav.
        model.ui.value.settings.input != AudioInput.Wav -> audioPermission.launch(Manifest.permission.RECORD_AUDIO)
        model.wavUri == null -> pickWav()
        else -> model.start()
    }

    private fun pickWav() = wavDocument.launch(arrayOf("audio/*"))

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        qsoExport.save(outState)
    }

    override fun onStart() {
        super.onStart()
        // Sent after super.onStart and withdrawn in onStop before super.onStop, so
        // foreground(true) and foreground(false) bracket the visible period.
        model.radio.foreground(true)
    }

    override fun onResume() {
        super.onResume()
        // Paired with operatorActive(false) in onPause, so the model sees the operator as active
        // only between resume and pause.
        model.radio.operatorActive(true)
        qsoExport.resumed()
    }

    override fun onPause() {
        model.radio.operatorActive(false)
        super.onPause()
    }

    override fun onStop() {
        model.radio.foreground(false)
        super.onStop()
    }
}
