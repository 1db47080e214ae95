package com.aldavo.jobs

import com.aldavo.Microphone
import com.aldavo.dsp.MorseAlphabet
import com.aldavo.stubs.Cp2105Connection
import com.aldavo.stubs.SimulatedRig
import com.aldavo.ui.Page
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class, Cp2105Connection::class])
class QsoTest {
    /** The key line's (RTS) timeline read back as text: element and gap lengths in dots of [wpm]. */
    private fun SimulatedRig.keyed(wpm: Int): String {
        val letters = MorseAlphabet.encode.entries.associate { (text, code) -> code to text }
        val times = keyTimeline.filterIndexed { i, (_, bits) -> i == 0 || bits and 2 != keyTimeline[i - 1].second and 2 }.map { it.first }
        val code = times.zipWithNext { a, b -> ((b - a) / (1_200_000_000.0 / wpm)).roundToInt() }
            .mapIndexed { i, units -> if (i % 2 == 0) (if (units == 1) "." else "-") else mapOf(3 to " ", 7 to " / ")[units].orEmpty() }
        return code.joinToString("").split(" / ").joinToString(" ") { word -> word.split(" ").joinToString("") { letters[it] ?: "?" } }
    }

    @Test
    fun replyQueueSendAndStop() {
        val rig = SimulatedRig()
        // After receiving (the WAV picker sends the app to the background, which drops a key line's
        // confirmation), the radio is connected with its native profile and its keying line checked
        // and confirmed.
        val host = receive(rig).apply {
            click(Page.Settings.title).click("Yaesu FTDX10 · USB").click("Подключить моноблок").click("Подтвердить и читать CAT")
            waitFor("● CAT").click("Ручная проверка TX").click("Настройки проверены · проверить линию")
            waitFor("Подтвердить линию и нагрузку").click("Подтвердить линию и нагрузку").click("Подтвердить для текущего подключения")
            // 12 WPM leaves the keyer 33 ms of slack.
            waitFor("Уровень подтверждён").pick("20 WPM", "12 WPM")
            operator("R9OP")
        }
        host.click(Page.Rx.title).click("Ответить →").waitFor("R8ABC").node("Активное QSO")
        // Preparing an empty queue says what is missing.
        host.click("Подготовить").waitFor("Добавьте текст в очередь")
        host.click("Изменить").type(0, "r8xyz").type(1, "579").type(3, "IVAN").click("Сохранить")
        host.click("Краткий ответ").click("Подготовить").waitFor("Передать")
        // Sent right after a CAT poll: the radio refuses TX on telemetry older than its freshness window.
        fun send() = host.apply { rig.commands = 0 }.until { rig.commands > 0 }.click("Передать")
        rig.keyTimeline.clear()
        send().waitFor("Стоп TX")
        host.until(30_000) { host.find("Подготовить") != null }
        assertEquals("R8XYZ DE R9OP", rig.keyed(12).substringBeforeLast(' '))
        // Stop ends a transmission early and releases the key line.
        rig.keyTimeline.clear()
        host.click("Подготовить")
        send().until { rig.keyTimeline.size >= 4 }.click("Стоп").until { host.find("Подготовить") != null }
        assertEquals(0, rig.lines(1) and 2)
        assertTrue(rig.keyTimeline.size < 60)
        host.close()
    }
}
