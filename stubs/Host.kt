// Stands in for the Android system around the app's Activity (the host), under Robolectric: it
// delivers the lifecycle, answers the permission prompt, answers the document pickers with the
// files it was given, routes the logging app's intents to its stand-in (LoggingApp), and reads,
// drives and draws the Compose screen through its semantics tree (Compose ui-test is not served).
// Used by the start command (StartApp) and by the tests; it must run inside a Robolectric test.
package com.aldavo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

class Host<A : ComponentActivity>(
    type: Class<A>,
    /** Answers the WAV picker (an audio document); null cancels it. */
    var wav: File? = null,
    /** Answers the other document pickers (the INI profile); null cancels them. */
    var ini: File? = null,
    /** What the microphone stand-in hears (needs @Config(shadows = [Microphone::class])); null: silence. */
    mic: File? = null,
    /** Where created documents (ADIF export) are written, under the name the app proposes. */
    val out: File = File("target/host"),
    /** The user's answer to the RECORD_AUDIO prompt. */
    var grantAudio: Boolean = true,
) {
    val log = LoggingApp()
    private val roots = mutableListOf<ViewRootForTest>()
    val controller: ActivityController<A>
    val activity: A get() = controller.get()

    init {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // Frames come with the clock, as on a device (an immediate vsync would advance the clock
        // itself, so a menu's popup, polling its place every frame, would never let the looper idle).
        ShadowChoreographer.setPaused(true)
        log.install()
        Microphone.install(mic)
        controller = Robolectric.buildActivity(type)
    }

    /** Creates, starts and resumes the Activity, then runs it for [ms] (the brand intro takes 1.4 s). */
    fun launch(ms: Long = 2_000): Host<A> {
        controller.setup()
        return idle(ms)
    }

    /**
     * Runs the main looper for [ms] in frame steps, keeping its clock in pace with the wall clock
     * (which the audio and the background threads run by), and answers what the Activity asked of
     * the system meanwhile.
     */
    fun idle(ms: Long = 100): Host<A> {
        val start = System.nanoTime()
        var done = 0L
        while (done < ms) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS)
            // The host draws no frames, so Compose's layout pass (run when drawing) is run here.
            roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
            done += 16
            answer()
            val ahead = done - (System.nanoTime() - start) / 1_000_000
            if (ahead > 0) Thread.sleep(ahead)
        }
        return this
    }

    /** Runs until [found] holds, for at most [ms] of clock time. */
    fun until(ms: Long = 10_000, found: () -> Boolean): Host<A> {
        var left = ms
        while (!found()) {
            check(left > 0) { "Not reached in $ms ms; the screen holds: ${texts()}" }
            idle(50); left -= 50
        }
        return this
    }

    fun waitFor(text: String, ms: Long = 10_000) = until(ms) { find(text) != null }

    private fun answer() {
        val shadow = shadowOf(activity)
        val started = shadow.nextStartedActivityForResult ?: return
        val request = started.intent
        if (request.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
            // The prompt only pauses the app.
            controller.pause()
            val names = request.getStringArrayExtra(PERMISSION_NAMES).orEmpty()
            val results = names.map { name ->
                val granted = name != Manifest.permission.RECORD_AUDIO || grantAudio
                if (granted) shadowOf(activity.application).grantPermissions(name)
                if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            }
            shadow.internalCallDispatchActivityResult("@android:requestPermissions:", started.requestCode, Activity.RESULT_OK,
                Intent().putExtra(PERMISSION_NAMES, names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results.toIntArray()))
            controller.resume()
            return
        }
        // Another activity covers the app while it answers.
        controller.pause().stop()
        val (code, data) = when {
            request.component?.packageName in LoggingApp.PACKAGES -> log.handle(request)
            request.action == Intent.ACTION_OPEN_DOCUMENT -> {
                val types = request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).orEmpty()
                document(if (types.any { it.startsWith("audio/") }) wav else ini)
            }
            request.action == Intent.ACTION_CREATE_DOCUMENT -> {
                val file = File(out.apply { mkdirs() }, request.getStringExtra(Intent.EXTRA_TITLE) ?: "document")
                // The JVM will not open a file:// URI the platform's way (a file descriptor).
                shadowOf(activity.contentResolver).registerOutputStreamSupplier(Uri.fromFile(file)) { file.outputStream() }
                document(file)
            }
            else -> Activity.RESULT_CANCELED to null
        }
        controller.restart()
        shadow.receiveResult(request, code, data)
        controller.resume()
    }

    private fun document(file: File?) =
        if (file == null) Activity.RESULT_CANCELED to null else Activity.RESULT_OK to Intent().setData(Uri.fromFile(file))

    /** The Compose nodes on screen (dialogs and popups included), merged as accessibility sees them. */
    fun nodes(): List<SemanticsNode> = roots.filter { it.view.isAttachedToWindow }.flatMap { root ->
        generateSequence(listOf(root.semanticsOwner.rootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
    }

    /** A node's text: its texts, field text and content description, joined. */
    fun text(node: SemanticsNode): String = listOfNotNull(
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        node.config.getOrNull(SemanticsProperties.EditableText)?.text,
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).joinToString(" ")

    fun texts(): List<String> = nodes().map(::text).filter(String::isNotBlank)

    /** The first node whose text contains [text]; null when there is none. */
    fun find(text: String): SemanticsNode? = nodes().firstOrNull { text in text(it) }

    fun node(text: String): SemanticsNode = find(text) ?: error("No node with \"$text\"; the screen holds: ${texts()}")

    /** Clicks the node with [text], the one whose text it is first (or its nearest clickable ancestor), then idles. */
    fun click(text: String): Host<A> {
        var node: SemanticsNode? = nodes().firstOrNull { text(it) == text } ?: node(text)
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        checkNotNull(node?.config?.get(SemanticsActions.OnClick)?.action) { "\"$text\" is not clickable" }()
        return idle()
    }

    /**
     * Replaces the text of the field that [label] names: the field holding it (its label,
     * placeholder or content), else, where the label stands beside the field, the first field after it.
     */
    fun type(label: String, value: String): Host<A> {
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        val at = node(label)
        val field = generateSequence(at) { it.parent }.firstOrNull { SemanticsActions.SetText in it.config } ?: run {
            var holder = at
            while (holder.all().none { SemanticsActions.SetText in it.config }) holder = holder.parent ?: error("No text field by \"$label\"")
            val all = holder.all()
            all.drop(all.indexOfFirst { it.id == at.id }).first { SemanticsActions.SetText in it.config }
        }
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        return idle()
    }

    /** The system back button. */
    fun back(): Host<A> {
        activity.onBackPressedDispatcher.onBackPressed()
        return idle()
    }

    /** Draws the Activity's window into a PNG file (needs @GraphicsMode(NATIVE) for true pictures). */
    fun screenshot(file: File): File {
        val view: View = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** Pauses, stops and destroys the Activity. */
    fun close() {
        controller.pause().stop().destroy()
        ViewRootForTest.onViewCreatedCallback = null
    }

    private companion object {
        const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    }
}
