package com.aldavo.ui

import android.content.ContextWrapper
import android.content.res.AssetManager
import org.robolectric.RuntimeEnvironment
import com.aldavo.domain.AiModel
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
                if (name.endsWith(".onnx")) bytes[bytes.lastIndex] = (bytes.last().toInt() xor 1).toByte()
                zip.putNextEntry(ZipEntry("assets/$name"))
                zip.write(bytes)
            }
        }
        val assets = AssetManager().apply { addAssetPath(apk.path) }
        val changed = object : ContextWrapper(context) {
            override fun getAssets() = assets
        }
        assertEquals(AiAvailability.Error("Встроенная модель DeepCW Narrow недоступна"), LocalAiComparison.inspect(changed))
    }
}
