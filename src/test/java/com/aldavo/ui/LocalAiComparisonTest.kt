/*
 * Tests LocalAiComparison's check of the bundled models and the comparison run during a capture.
 * Both shipped models must inspect as Bundled. An APK-like zip holds the DeepCW assets with one
 * byte altered, and a ContextWrapper serves it as the app's assets, so inspection gives a named
 * error. The last test turns the comparison on before a WAV capture and reads each model's
 * diagnostics once the capture stops.
 */
package com.aldavo.ui

import android.content.ContextWrapper
import android.content.res.AssetManager
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.aldavo.CwAudio
import com.aldavo.domain.AudioState
import org.robolectric.RuntimeEnvironment
import com.aldavo.domain.AiModel
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalAiComparisonTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun shippedModelsAreAvailable() {
        assertEquals(AiAvailability.Bundled, LocalAiComparison.inspect(context, AiModel.DeepCW))
        assertEquals(AiAvailability.Bundled, LocalAiComparison.inspect(context, AiModel.CWNet))
    }

    @Test
    fun changedModelIsAnError() {
        // The shipped DeepCW assets with one byte of the model changed: same size, other SHA-256.
        val apk = File.createTempFile("changed", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use { zip ->
            for (name in listOf("deepcw-narrow.json", "deepcw-narrow.onnx")) {
                val bytes = context.assets.open(name).use { it.readBytes() }
                // XOR 1 flips the lowest bit of the last byte, so 0x41 becomes 0x40; the length
                // stays the same and only the content check can tell.
                if (name.endsWith(".onnx")) bytes[bytes.lastIndex] = (bytes.last().toInt() xor 1).toByte()
                zip.putNextEntry(ZipEntry("assets/$name"))
                zip.write(bytes)
            }
        }
        // This AssetManager sees only the zip, and the wrapper below hands it out in place of the
        // app's assets.
        val assets = AssetManager().apply { addAssetPath(apk.path) }
        val changed = object : ContextWrapper(context) {
            override fun getAssets() = assets
        }
        // inspect is called here without a model argument.
        assertEquals(AiAvailability.Error("Встроенная модель DeepCW Narrow недоступна"), LocalAiComparison.inspect(changed))
    }

    @Test
    fun captureComparesBothModelsWithTheDspText() {
        val model = ViewModelProvider(ViewModelStore(), ViewModelProvider.AndroidViewModelFactory.getInstance(context))[CompanionViewModel::class.java]
        // Same polling as CompanionViewModelTest: main-looper idles every 20 ms, failing after 40
        // s of wall time.
        fun until(check: () -> Boolean) {
            val end = System.currentTimeMillis() + 40_000
            while (!check()) {
                assertTrue("timed out at ${model.ui.value.audio}", System.currentTimeMillis() < end)
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
        until { model.ui.value.ready }
        // The comparison is enabled before the capture starts, so both models see the file.
        model.showModelComparison(true)
        // 18 WPM is set explicitly for this capture.
        model.useWav(Uri.fromFile(CwAudio.wav(File.createTempFile("cw-text", ".wav"), "CQ TEST DE R8", wpm = 18)))
        until { model.ui.value.audio is AudioState.Stopped }
        assertTrue(model.ui.value.text, "CQ TEST DE R8" in model.ui.value.text)
        // Every AiModel entry must have diagnostics after the capture.
        for (ai in AiModel.entries) {
            val result = checkNotNull(model.modelDiagnostics.value[ai]) { "$ai" }
            // The stand-ins print one E per key-down element (26 in C Q T E S T D E R 8, fewer when
            // a busy machine makes the comparison drop audio).
            assertTrue("$ai $result", result.text.matches(Regex("E{1,26}")) && (result.dropped > 0 || result.text.length == 26))
            // At least one inference has run, and a lag has been measured.
            assertTrue("$ai $result", result.inferences > 0 && result.lagMs != null)
        }
    }
}
