package com.aldavo.jobs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import com.aldavo.CwAudio
import com.aldavo.Host
import com.aldavo.MainActivity
import com.aldavo.Microphone
import com.aldavo.ui.Page
import java.io.File
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class])
class SettingsTest {
    /** One frame a step: an open menu polls its place every frame. */
    @Before
    fun frames() = ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16))

    private fun Host<MainActivity>.settings(row: String) = click(Page.Settings.title).click(row)

    /** Opens the menu showing [current] and picks [option] in it (the menu's nodes come last). */
    private fun Host<MainActivity>.choose(current: String, option: String): Host<MainActivity> {
        click("$current ▾")
        var node: SemanticsNode? = nodes().last { option in text(it) }
        while (node!!.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node.config[SemanticsActions.OnClick].action!!()
        return idle()
    }

    /** The text field of the field labelled [label] (the label stands beside the field). */
    private fun Host<MainActivity>.type(label: String, value: String): Host<MainActivity> {
        fun SemanticsNode.field(): SemanticsNode? =
            takeIf { config.getOrNull(SemanticsActions.SetText) != null } ?: children.firstNotNullOfOrNull { it.field() }
        var node: SemanticsNode? = node(label)
        while (node != null && node.field() == null) node = node.parent
        node!!.field()!!.config[SemanticsActions.SetText].action!!(androidx.compose.ui.text.AnnotatedString(value))
        return idle()
    }

    @Test
    fun savedSettingsReadBackAfterARestart() {
        val wav = CwAudio.wav(File.createTempFile("cq-", ".wav"), "CQ")
        val host = Host(MainActivity::class.java, wav = wav)
        Microphone.plugUsb()
        host.launch()
        // DSP
        host.settings("Спектр и водопад").choose("300–1200 Hz", "200–3000 Hz").choose("Тепловая", "Ледяная")
            .choose("Быстро", "Медленно").choose("Янтарный", "Белый")
        host.nodes().first { it.config.getOrNull(SemanticsActions.SetProgress) != null }.config[SemanticsActions.SetProgress].action!!(40f)
        host.idle().back()
        // Audio: the USB device, then a WAV file
        host.settings("Источник аудио").choose("Микрофон", "USB Audio").choose("Выбрать вход", "USB Audio CODEC")
        host.node("USB Audio CODEC ▾")
        host.choose("USB Audio", "WAV-файл").click("Выбрать WAV-файл").waitFor("12000 Гц").back()
        // CW dictionary: an invalid word is refused; add, edit, delete
        host.settings("Словарь CW").click("Добавить слово").type("Слово или сигнал", "A-B").click("Сохранить")
        host.node("1–12 букв или цифр")
        host.type("Слово или сигнал", "R8CW").click("Сохранить").click("R8CW").type("Слово или сигнал", "R8XX").click("Сохранить")
        host.click("R8XX").click("Удалить")
        assertNull(host.find("R8XX"))
        host.click("Добавить слово").type("Слово или сигнал", "ZZTOP").click("Сохранить").back()
        // Operator: an invalid callsign is flagged, then a valid one saved
        host.settings("Данные оператора").type("Мой позывной", "12345").node("Проверьте свой позывной.")
        host.type("Мой позывной", "R1ABC").type("Мой QTH", "Moscow").click("Сохранить")
        // Default RST and about
        host.click("Рапорты RST по умолчанию").type("RST TX", "599").type("RST RX", "579").click("Сохранить")
        host.click("О приложении").node("Версия 0.6.15-ai")
        host.click("Закрыть").close()

        val again = Host(MainActivity::class.java).launch()
        again.click(Page.Settings.title).node("TX 599 · RX 579")
        again.node("R1ABC")
        again.node("WAV-файл")
        again.click("Спектр и водопад")
        listOf("200–3000 Hz ▾", "Ледяная ▾", "Медленно ▾", "Белый ▾", "40%").forEach { assertNotNull(it, again.find(it)) }
        again.back().click("Словарь CW").node("ZZTOP")
        again.close()
    }
}
