package com.aldavo.jobs

import android.content.ClipboardManager
import com.aldavo.CwAudio
import com.aldavo.Host
import com.aldavo.MainActivity
import com.aldavo.Microphone
import com.aldavo.data.RxDatabase
import com.aldavo.stubs.Cp2105Connection
import com.aldavo.ui.Page
import com.aldavo.domain.AudioInput
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class, Cp2105Connection::class])
class HistoryTest {
    @get:Rule val dir = TemporaryFolder()

    @Test
    fun listsSearchesOpensRepliesAndDeletesAReceivedSession() {
        val host = Host(MainActivity::class.java, wav = CwAudio.wav(dir.newFile("cq.wav"), "CQ DE UA9HST UA9HST K", wpm = 25)).launch()
        val db = RxDatabase.open(host.activity).openHelper.writableDatabase
        host.input(AudioInput.Wav).click(Page.Rx.title).click("Открыть WAV")
        // The storage refuses the first decoded letters; a later flush stores them.
        db.execSQL("CREATE TEMP TRIGGER refuse BEFORE INSERT ON decoded_segments BEGIN SELECT RAISE(ABORT, 'full'); END")
        host.waitFor("Не удалось записать историю RX.")
        db.execSQL("DROP TRIGGER refuse")
        host.click("Закрыть")
        host.click("История").until(25_000) { host.find("UA9HST") != null && host.find("Идёт приём") == null }
        // The mistake: a search nothing matches.
        host.type("Поиск по позывному", "ZZ9ZZ").waitFor("По этому запросу сеансы не найдены.", 3_000)
        // A session card is the only entry that shows the sample rate.
        host.type("ZZ9ZZ", "UA9HST").waitFor(" Гц", 3_000)
        host.click(" Гц").waitFor("mono", 3_000).click("Копировать")
        assertTrue("UA9HST" in host.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        host.click("Показать метки RX").node("C [-.-.]")
        host.click("Открыть QSO Assistant").waitFor("Активное QSO", 3_000).waitFor("UA9HST", 3_000)
        // The list keeps the session card in place when the QSO row lands above it: each filter shows one kind.
        host.click("История").click("RX").waitFor(" Гц", 3_000)
        assertNull(host.find("QSO UA9HST"))
        host.click("QSO").waitFor("QSO UA9HST", 3_000)
        assertNull(host.find(" Гц"))
        host.click("Редактировать QSO").waitFor("Активное QSO", 3_000).waitFor("UA9HST", 3_000)
        // A write the storage refuses shows the storage dialog; the delete then succeeds.
        host.click("История").click("RX").click(" Гц").click("Удалить сеанс")
        db.execSQL("PRAGMA query_only = ON")
        host.clickLast("Удалить").waitFor("Не удалось удалить сеанс.", 3_000).click("Закрыть")
        db.execSQL("PRAGMA query_only = OFF")
        host.click(" Гц").click("Удалить сеанс").clickLast("Удалить")
        host.until(3_000) { host.find(" Гц") == null }
        host.close()
    }
}
