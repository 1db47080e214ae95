// The start command (README): runs the app's Activity under Robolectric in the host (Host) with
// the stand-ins, and writes a PNG of the screen. Not a test: its name is outside Surefire's test
// patterns, so only -Dtest=StartApp runs it. Properties: -Dwav, -Dini (files for the document
// pickers), -Dmic (WAV the microphone hears), -Daudio=deny (refuse the microphone permission),
// -Dradio=none (no radio on USB, nor its sound card), -Dtap=A,B (click the nodes with these texts in
// turn; A=V types V into the field A names), -Dseconds (run time after that, default 1), -Dshot (the
// PNG, default target/start.png).
package com.aldavo

import com.aldavo.stubs.Cp2105Connection
import com.aldavo.stubs.RadioStandIn
import com.aldavo.stubs.SimulatedRig
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [Microphone::class, Cp2105Connection::class], qualifiers = "w400dp-h840dp-hdpi")
class StartApp {
    @Test
    fun run() {
        val radio = System.getProperty("radio") != "none"
        if (radio) RadioStandIn.attach(RuntimeEnvironment.getApplication(), SimulatedRig())
        fun file(name: String) = System.getProperty(name)?.takeIf(String::isNotEmpty)?.let(::File)
        val host = Host(MainActivity::class.java, wav = file("wav"), ini = file("ini"), mic = file("mic"),
            grantAudio = System.getProperty("audio") != "deny")
        // The radio's USB Audio CODEC, which hears what the microphone hears.
        if (radio) Microphone.plugUsb()
        host.launch()
        System.getProperty("tap")?.split(',')?.filter(String::isNotBlank)?.forEach { tap ->
            println("Tap: $tap")
            val (label, value) = tap.trim().split('=', limit = 2).let { it[0] to it.getOrNull(1) }
            if (value == null) host.click(label) else host.type(label, value)
        }
        host.idle((System.getProperty("seconds")?.toDouble() ?: 1.0).times(1000).toLong())
        val shot = host.screenshot(file("shot") ?: File("target/start.png"))
        println("Screen: ${host.texts()}")
        println("Screenshot: ${shot.absolutePath}")
        host.close()
    }
}
