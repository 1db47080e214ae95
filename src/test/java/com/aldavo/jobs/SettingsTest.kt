/*
 * Checks that settings survive an Activity restart. The first Host changes waterfall options, the
 * contrast slider, the audio input, the CW dictionary, the operator data and the default RST.
 * Along the way it checks the validation of a dictionary word and of a callsign. A second Host,
 * launched in the same test, then reads each value back from the Settings screens.
 */
package com.aldavo.jobs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.aldavo.Host
import com.aldavo.MainActivity
import com.aldavo.Microphone
import com.aldavo.ui.Page
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class])
class SettingsTest {
    /**
     * Opens a row of the Settings page, starting from the Settings tab.
     */
    private fun Host<MainActivity>.settings(row: String) = click(Page.Settings.title).click(row)

    @Test
    fun savedSettingsReadBackAfterARestart() {
        val host = Host(MainActivity::class.java).launch()
        // DSP: range, palette, speed, band colour and contrast; the audio input
        host.settings("Спектр и водопад").pick("300–1200 Hz", "200–3000 Hz").pick("Тепловая", "Ледяная")
            .pick("Быстро", "Медленно").pick("Янтарный", "Белый")
        host.nodes().first { it.config.getOrNull(SemanticsActions.SetProgress) != null }
            .config[SemanticsActions.SetProgress].action!!(40f)
        host.idle().back().click("Источник аудио").pick("Микрофон", "WAV-файл")
        host.back()
        // CW dictionary: an invalid word is refused; add, edit, delete
        host.click("Словарь CW").click("Добавить слово").type("Слово или сигнал", "A-B").click("Сохранить")
        // "A-B" breaks the 1–12 letters-or-digits rule, so the hint appears and nothing is saved.
        host.node("1–12 букв или цифр")
        // Adds R8CW, then opens it and renames it R8XX, so the edit path saves over an existing
        // word.
        host.type("Слово или сигнал", "R8CW").click("Сохранить").click("R8CW").type("Слово или сигнал", "R8XX").click("Сохранить")
        host.click("R8XX").click("Удалить")
        assertNull(host.find("R8XX"))
        // ZZTOP is left in the dictionary so the restart can find it.
        host.click("Добавить слово").type("Слово или сигнал", "ZZTOP").click("Сохранить").back()
        // Operator: an invalid callsign is flagged, then a valid one saved
        host.click("Данные оператора").type("Мой позывной", "12345").node("Проверьте свой позывной.")
        host.type("Мой позывной", "R1ABC").type("Мой QTH", "Moscow").click("Сохранить")
        // Default RST and about
        host.click("Рапорты RST по умолчанию").type("RST TX", "599").type("RST RX", "579").click("Сохранить")
        host.click("О приложении").node("Версия 0.6.15-ai")
        host.click("Закрыть").close()

        // This is a new Activity in the same test; it has only stored data to show what was set
        // above.
        val again = Host(MainActivity::class.java).launch()
        again.click(Page.Settings.title).node("TX 599 · RX 579")
        again.node("R1ABC")
        again.node("WAV-файл")
        again.click("Спектр и водопад")
        // A trailing " ▾" marks a Choice's current value, the same form that pick clicks.
        listOf("200–3000 Hz ▾", "Ледяная ▾", "Медленно ▾", "Белый ▾", "40%").forEach { again.node(it) }
        again.back().click("Словарь CW").node("ZZTOP")
        again.close()
    }
}
