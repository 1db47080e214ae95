package com.aldavo.jobs

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import com.aldavo.Host
import com.aldavo.MainActivity
import com.aldavo.Microphone
import com.aldavo.stubs.Cp2105Connection
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class, Cp2105Connection::class])
class MacrosTest {
    @Test
    fun createsEditsAndDeletesAMacroOfItsProfile() {
        val host = Host(MainActivity::class.java).launch()
        host.click("QSO Assistant").click("Настроить").click("Новый макрос")
        // The mistake: an unknown variable is refused and the editor stays open.
        host.type("Название кнопки", "Мой ответ").type("Текст / последовательность CW", "tu {FOO}").click("Сохранить макрос")
        host.waitFor("Укажите известные переменные.", 3_000)
        host.type("Текст / последовательность CW", "tu ").click("{CALL}").click("Сохранить макрос")
        host.waitFor("Обмен · TU {CALL}", 3_000)
        // Saved in the Standard profile only.
        host.pick("Standard", "Short").waitFor("Short ▾", 3_000)
        assertNull(host.find("Мой ответ"))
        host.pick("Short", "Standard").waitFor("Мой ответ", 3_000)
        host.click("Мой ответ").type("Текст / последовательность CW", "tu 73").click("Сохранить макрос")
        host.waitFor("Обмен · TU 73", 3_000)
        host.click("Мой ответ").click("Удалить макрос").clickLast("Удалить")
        host.until(3_000) { host.find("Мой ответ") == null && host.find("Новый макрос") != null }
        host.close()
    }
}

/**
 * Clicks the last node with [text], the last whose text it is first (a dialog's button or a menu's
 * option over a page that shows it too).
 */
internal fun <A : ComponentActivity> Host<A>.clickLast(text: String): Host<A> {
    var node: SemanticsNode? = nodes().lastOrNull { text(it) == text } ?: nodes().last { text in text(it) }
    while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
    node!!.config[SemanticsActions.OnClick].action!!()
    return idle()
}
