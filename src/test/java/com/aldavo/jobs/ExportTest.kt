package com.aldavo.jobs

import com.aldavo.Host
import com.aldavo.MainActivity
import com.aldavo.Microphone
import com.aldavo.stubs.Cp2105Connection
import com.aldavo.ui.Page
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class, Cp2105Connection::class])
class ExportTest {
    @get:Rule val dir = TemporaryFolder()

    @Test
    fun sendsACompletedQsoToTheLog() {
        val host = Host(MainActivity::class.java, out = dir.root).launch()
        host.operator("R9OP").click(Page.Rx.title)
        // A QSO draft through Reply on a station typed in the station editor, then completed.
        host.click("Обнаруженный позывной").type("Введите позывной", "UA3XYZ").click("Подтвердить").click("Ответить →")
        host.waitFor("Активное QSO", 3_000)
        host.waitFor("Черновик ▾").pick("Черновик", "Завершена").click("Экспорт QSO")
        // The mistake: a log that refuses the import.
        host.log.accepting = false
        host.click("Открыть в R8 Station").waitFor("Запись отклонена", 5_000)
        host.log.accepting = true
        host.click("Открыть в R8 Station").waitFor("Сохранено в R8 Station", 5_000)
        assertEquals("UA3XYZ", host.log.imported.single().fields["callsign"])
        host.clickLast("Отмена").click("Показать в журнале")
        assertEquals(listOf(1L), host.log.opened)
        // A completed QSO keeps its station callsign when the operator changes and a macro is queued.
        host.operator("R9NEW").click(Page.Qso.title).click("Краткий ответ")
        // The dialog keeps showing the log's status; History shows the newest attempt, the file.
        host.click("Экспорт QSO").click("Экспорт ADIF").clickLast("Отмена").click("История").waitFor("ADIF сохранён", 5_000)
        val adif = File(dir.root, "UA3XYZ.adi").readText()
        assertTrue(adif, "<CALL:6>UA3XYZ" in adif && "<STATION_CALLSIGN:4>R9OP" in adif)
        host.close()
    }
}
