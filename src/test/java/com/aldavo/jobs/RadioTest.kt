/*
 * Drives the whole app through Host, with a SimulatedRig attached over USB, to cover OmniRig INI
 * import and CAT control. A profile with only a mode query is refused. A profile that also reads
 * the frequency is saved and then deleted. The app then connects at chosen serial settings, where
 * the rig records what the port was opened with, and walks the manual TX check before and after a
 * reconnect. Host.ini is replaced between imports because the picker answers with whatever file
 * that field holds when the button is clicked.
 */
package com.aldavo.jobs

import androidx.compose.ui.semantics.SemanticsActions
import com.aldavo.Host
import com.aldavo.MainActivity
import com.aldavo.Microphone
import com.aldavo.stubs.Cp2105Connection
import com.aldavo.stubs.RadioStandIn
import com.aldavo.stubs.SimulatedRig
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class, Cp2105Connection::class])
class RadioTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A mode-only profile: one MD; query with a 4-character reply whose flag maps MD3; to pmCW_U,
     * and no frequency query.
     */
    private val mode = "[STATUS2]\nCommand=(MD;)\nReplyLength=4\nFlag1=(MD3;)|pmCW_U\n"
    /**
     * A FA; query with a 14-character reply and a Validate mask; put in front of the mode text, it
     * makes a profile the preview accepts.
     */
    private val frequency = "[STATUS1]\nCommand=(FA;)\nReplyLength=14\nValidate=(FA...........;)\nValue1=2|11|vfText|1|0|pmFreqA\n"

    /**
     * Writes the profile under the app's cache dir, replacing any earlier file of that name, and
     * returns it for Host.ini.
     */
    private fun ini(name: String, text: String) = File(app.cacheDir, "$name.ini").apply { writeText(text) }

    @Test
    fun importsAProfileConnectsCatAndConfirmsKeying() {
        val rig = SimulatedRig()
        RadioStandIn.attach(app, rig)
        // The first import picker is answered with the mode-only profile given here.
        val host = Host(MainActivity::class.java, ini = ini("Modes", mode)).launch().waitFor("Настройки")
        host.click("Настройки").click("профили OmniRig")
        host.click("Повторно проверить USB-интерфейсы").node("10C4:EA70 · USB-доступ выдан")
        host.click("Готово")

        // A profile that reads no frequency is refused in the preview.
        host.click("Импортировать OmniRig INI").waitFor("Профиль недоступен").node("Нет безопасного запроса")
        host.click("Отмена")
        // The next import now receives both sections, so the preview reaches the read check
        // instead of a refusal.
        host.ini = ini("Kenwood", frequency + mode)
        host.click("Импортировать OmniRig INI").waitFor("CAT чтение · требуется проверка")
        host.click("Сохранить").waitFor("Профиль INI")
        host.node("Kenwood · INI")
        // The dialog's title holds its button's text.
        host.click("Удалить").nodes().last { host.text(it) == "Удалить профиль" }.config[SemanticsActions.OnClick].action!!()
        host.waitFor("Подключить моноблок")
        assertNull(host.find("Kenwood · INI"))

        // Serial settings: the CAT port opens at the chosen rate and framing (8 bits, even parity).
        host.pick("38400 бод", "9600 бод").click("Параметры порта").pick("N", "E")
        host.click("Подключить моноблок").click("Подтвердить и читать CAT").waitFor("● CAT RX").node("CW-U")
        assertEquals(9600, rig.baud)
        assertEquals(0x0820, rig.lineControl)
        host.click("Ручная проверка TX").click("Настройки проверены · проверить линию")
        host.waitFor("Подтвердить линию и нагрузку").click("Подтвердить линию и нагрузку")
        // This confirmation belongs to the current connection only, which the disconnect below
        // tests.
        host.click("Подтвердить для текущего подключения").node("Уровень подтверждён")
        // A reconnect asks for the check again, and the check can be made again.
        host.click("Отключить моноблок").waitFor("Отключён")
        host.click("Подключить моноблок").click("Подтвердить и читать CAT").waitFor("● CAT RX")
        host.click("Ручная проверка TX").click("Настройки проверены · проверить линию")
        host.waitFor("Подтвердить линию и нагрузку")

        // The air page shows the frequency and mode read over CAT from the simulated rig.
        host.click("Эфир").node("14.074.000")
        host.node("CW-U")
        host.close()
    }
}
