package com.aldavo.integration.radio

import android.net.Uri
import android.os.Looper
import com.aldavo.rig.MorseKeying
import com.aldavo.stubs.Cp2105Connection
import com.aldavo.stubs.RadioStandIn
import com.aldavo.stubs.SimulatedRig
import java.io.File
import java.time.Duration
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Cp2105Connection::class])
class RadioControllerTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Runs the main looper along with real time (the CAT and keying threads run in real time). */
    private fun waitFor(seconds: Int = 5, done: () -> Boolean) {
        // The deadline defaults to five seconds ahead; once it passes, check throws
        // IllegalStateException with "timed out".
        val end = System.nanoTime() + seconds * 1_000_000_000L
        var last = System.nanoTime()
        while (!done()) {
            check(System.nanoTime() < end) { "timed out" }
            Thread.sleep(5)
            val now = System.nanoTime()
            // Advances the main looper by exactly the real time elapsed since the last pass, so
            // delays posted on the main thread keep pace with the worker threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
        }
    }

    /** The controller as the Activity hosts it, once its profiles are loaded. */
    private fun host() = RadioController(app).apply {
        foreground(true)
        operatorActive(true)
        // The wait is a fixed 300 ms with no condition: done turns true once that time has passed.
        val loaded = System.nanoTime() + 300_000_000L
        waitFor { System.nanoTime() > loaded }
    }

    @Test
    fun iniProfileFollowsTheRig() {
        // digits = 11 matches the INI's FA reply: "FA", 11 digits and ";" give ReplyLength 14, and
        // Value1 reads 11 characters from offset 2.
        val rig = SimulatedRig(digits = 11)
        val device = RadioStandIn.attach(app, rig)
        val file = File(app.cacheDir, "Kenwood.ini")
        file.writeText(
            """
            [RIG]
            author=Test
            [STATUS1]
            Command=(FA;)
            ReplyLength=14
            Validate=(FA...........;)
            Value1=2|11|vfText|1|0|pmFreqA
            [STATUS2]
            Command=(MD;)
            ReplyLength=4
            Flag1=(MD3;)|pmCW_U
            Flag2=(MD7;)|pmCW_L
            """.trimIndent()
        )
        val radio = host()
        radio.importIni(Uri.fromFile(file))
        // Importing yields a preview first; savePreview then makes it the selected profile, which
        // the test expects to be named after the file.
        waitFor { radio.ui.value.preview != null }
        radio.savePreview()
        waitFor { radio.ui.value.selected.name == "Kenwood" }
        radio.choosePort(device.deviceId, 0)
        radio.connect()
        // The test expects the rig to start at 14 074 000 Hz and to report an MD value that Flag1
        // maps to CW-U.
        waitFor { radio.context.value?.rfHz == 14_074_000L }
        assertEquals("CW-U", radio.context.value?.mode)
        // A frequency changed on the rig alone has to reach context through later CAT reads.
        rig.frequencyA = 7_012_000L
        waitFor { radio.context.value?.rfHz == 7_012_000L }
        radio.close()
    }

    @Test
    fun nativeProfileKeysCqAndStops() {
        val rig = SimulatedRig()
        RadioStandIn.attach(app, rig)
        val radio = host()
        radio.connect()
        waitFor { radio.ui.value.connected }
        // The idle key line is inspected and confirmed before keying, and keyingSpeed matches the
        // 12 WPM of the compiled plan.
        radio.inspectIdleLine()
        waitFor { radio.ui.value.keyChecked }
        radio.confirmKeying()
        radio.keyingSpeed(12)
        val plan = MorseKeying.compile("CQ", 12)
        // prepare is retried inside waitFor until it returns true.
        waitFor { radio.prepare("cq", plan) }
        assertTrue(radio.send())
        waitFor { radio.transmission.value is TxState.Finished }
        assertEquals(TxOutcome.Completed, (radio.transmission.value as TxState.Finished).result.outcome)
        // RTS (bit 2) switches at each element; durations in the plan's dots spell the text.
        val times = rig.keyTimeline.map { it.first }
        // Each interval between logged key-line changes, divided by the plan's dot length, gives
        // whole units; at 12 WPM a 300 ms interval is 3 units.
        val morse = times.zipWithNext { a, b -> ((b - a).toDouble() / plan.dotNanos).roundToInt() }
            .mapIndexed { index, units -> if (index % 2 == 0) (if (units == 1) "." else "-") else if (units == 3) " " else "" }
        assertEquals("-.-. --.-", morse.joinToString(""))

        rig.keyTimeline.clear()
        waitFor { radio.prepare("stop", MorseKeying.compile("CQ CQ CQ", 12)) }
        assertTrue(radio.send())
        // Stop is requested once at least four line changes are logged, while the message is still
        // being keyed.
        waitFor { rig.keyTimeline.size >= 4 }
        radio.requestStop()
        waitFor { radio.transmission.value is TxState.Finished }
        val report = (radio.transmission.value as TxState.Finished).result
        assertEquals(TxOutcome.Cancelled to "STOP", report.outcome to report.detail)
        // The masked value 2 on line set 1 must be clear afterwards: the key line is left
        // released.
        assertEquals(0, rig.lines(1) and 2)
        radio.close()
    }

    @Test
    fun unansweredFrequencyFailsTheConnection() {
        val rig = SimulatedRig()
        // The rig never answers FA;, so the CAT read has to time out, and the message is expected
        // to start with the timeout text naming that command.
        rig.silent += "FA;"
        RadioStandIn.attach(app, rig)
        val radio = host()
        radio.connect()
        waitFor { radio.readiness.value == RadioReadiness.Fault }
        assertTrue(radio.ui.value.message, radio.ui.value.message.startsWith("Таймаут CAT FA;"))
        radio.close()
    }
}
