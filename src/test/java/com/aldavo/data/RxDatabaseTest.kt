/*
 * Exercises RxDatabase on Robolectric's SQLite in three tests. The rx DAO stores, searches,
 * details and deletes a decoded session. A file built by hand with the older schema at version 1
 * is opened through RxDatabase.open and its rows are read back. The qso DAO and QsoExports then
 * track a draft, its events and its export attempts.
 */
package com.aldavo.data

import android.database.sqlite.SQLiteDatabase
import com.aldavo.domain.QsoDraft
import com.aldavo.domain.QsoStatus
import com.aldavo.exchange.ExchangeOutcome
import com.aldavo.exchange.QsoExchangeRequest
import com.aldavo.exchange.QsoExchangeResult
import com.aldavo.exchange.TimeOrigin
import android.content.Context
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RxDatabaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    // RxDatabase.open keeps one instance per process; each test opens its own file.
    @Before
    fun fresh() {
        // Sets the static field to null; a null receiver works with Field.set only because the
        // field is static.
        RxDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun sessionIsRecordedFoundAndDeleted() = runBlocking {
        val dao = RxDatabase.open(context).rx()
        // The session row is written first; in the version 1 schema below, segments and callsigns
        // reference rx_sessions by id.
        dao.start(RxSession("s1", 1_000, source = "Microphone", route = "MIC", rate = 12_000, channels = 1))
        // One append call takes two segments with sequence numbers 1 and 2, the detected callsign
        // and a text joining both segment texts.
        dao.append("s1", listOf(DecodedSegment("s1", 1, 0, "CQ DE ", "", 1_100, 0, 700, 200, 20),
            DecodedSegment("s1", 2, 0, "K1ABC", "", 1_200, 0, 700, 200, 20)),
            listOf(DetectedCallsign("s1", "K1ABC", 1_200)), "CQ DE K1ABC")
        dao.end("s1", 2_000, null)
        // "DE K1" spans the two segments, "CQ DE " and "K1ABC", so it can only match their joined
        // text.
        assertEquals(listOf("s1"), dao.history("DE K1").first().map { it.session.id })
        // Searching for the callsign returns exactly one row, and that row carries the detected
        // K1ABC.
        assertEquals("K1ABC", dao.history("K1ABC").first().single().callsign)
        // The transcript joins the segment texts in sequence order: "CQ DE " + "K1ABC".
        assertEquals("CQ DE K1ABC", dao.details("s1").first()!!.transcript())
        dao.delete("s1")
        // After delete, details emits null rather than failing.
        assertNull(dao.details("s1").first())
    }

    @Test
    fun versionOneFileOpensAtVersionFive() = runBlocking {
        // Builds the old file by hand at the path RxDatabase.open uses, with four tables and one
        // row in each of the first three.
        context.getDatabasePath("cw_rx.db").apply { parentFile!!.mkdirs() }.let { SQLiteDatabase.openOrCreateDatabase(it, null) }.apply {
            execSQL("CREATE TABLE rx_sessions (id TEXT NOT NULL, startUtcMs INTEGER NOT NULL, endUtcMs INTEGER, source TEXT NOT NULL, route TEXT NOT NULL, rate INTEGER NOT NULL, channels INTEGER NOT NULL, rfHz INTEGER, preview TEXT NOT NULL, endReason TEXT, PRIMARY KEY(id))")
            execSQL("CREATE TABLE decoded_segments (sessionId TEXT NOT NULL, sequence INTEGER NOT NULL, channel INTEGER NOT NULL, text TEXT NOT NULL, rawMorse TEXT NOT NULL, utcMs INTEGER NOT NULL, sampleTime INTEGER NOT NULL, toneHz INTEGER, bandwidth INTEGER NOT NULL, wpm INTEGER, PRIMARY KEY(sessionId, sequence), FOREIGN KEY(sessionId) REFERENCES rx_sessions(id) ON UPDATE NO ACTION ON DELETE CASCADE)")
            execSQL("CREATE TABLE detected_callsigns (sessionId TEXT NOT NULL, value TEXT NOT NULL, utcMs INTEGER NOT NULL, confirmed INTEGER NOT NULL, PRIMARY KEY(sessionId, value), FOREIGN KEY(sessionId) REFERENCES rx_sessions(id) ON UPDATE NO ACTION ON DELETE CASCADE)")
            execSQL("CREATE TABLE custom_macros (profile TEXT NOT NULL, id TEXT NOT NULL, name TEXT NOT NULL, stage TEXT NOT NULL, body TEXT NOT NULL, PRIMARY KEY(profile, id))")
            execSQL("INSERT INTO rx_sessions VALUES ('old', 5, 9, 'Wav', 'WAV', 8000, 1, NULL, 'TEST', NULL)")
            execSQL("INSERT INTO decoded_segments VALUES ('old', 1, 0, 'TEST', '-', 6, 0, NULL, 200, NULL)")
            execSQL("INSERT INTO detected_callsigns VALUES ('old', 'DL1XYZ', 7, 1)")
            // The SQLite user_version of 1 marks the file as the old schema, so open has to
            // upgrade it rather than create a fresh one.
            version = 1
            close()
        }
        val details = RxDatabase.open(context).rx().details("old").first()!!
        assertEquals("TEST", details.transcript())
        // The INTEGER 1 stored in confirmed reads back as true in DetectedCallsign's fourth field.
        assertEquals(listOf(DetectedCallsign("old", "DL1XYZ", 7, true)), details.callsigns)
    }

    @Test
    fun qsoDraftAndExportAttempts() = runBlocking {
        val database = RxDatabase.open(context)
        val qso = database.qso()
        val draft = QsoDraft(callsign = "K1ABC", id = "q1", started = 10, updated = 20, values = mapOf("HIS_NAME" to "Bob"))
        // A draft saved with its default status is returned by active; saving it again as
        // Completed removes it from active, while latest still returns it.
        qso.save(QsoRow.from(draft, emptyList()))
        assertEquals(draft, qso.active()!!.draft())
        qso.save(QsoRow.from(draft.copy(status = QsoStatus.Completed, updated = 30), emptyList()))
        assertNull(qso.active())
        assertEquals(QsoStatus.Completed, qso.latest()!!.draft().status)
        // Event e1 belongs to attempt a0 and no result for that attempt is recorded;
        // recoverInterrupted(50) is expected to add an event a0:result of kind Unknown.
        qso.add(QsoEvent("e1", "q1", "a0", "Confirmed", 40, "TEST", total = 4))
        qso.recoverInterrupted(50)
        assertEquals("Unknown", qso.events("q1").first().single { it.id == "a0:result" }.kind)

        val exports = QsoExports(database.exports(), this)
        // Each attempt begins an export of q1 under the given attempt id, delivers the result and
        // reads the status that latest shows. The request time is 60 plus the id's last digit, so
        // a1, a2 and a3 get 61, 62 and 63.
        suspend fun attempt(id: String, result: QsoExchangeResult?): QsoExportAttempt? {
            exports.begin(QsoExchangeRequest("q1", id, 60L + id.last().digitToInt(), "K1ABC", null, 10, TimeOrigin.SessionStart, null, null, null, null, null, null, null), "com.qsllog")
            exports.receive(id, result)
            return exports.latest.first().statusFor("q1")
        }
        assertEquals(ExportStatus.Imported, attempt("a1", QsoExchangeResult("q1", "a1", ExchangeOutcome.Imported, 7))!!.result)
        assertEquals(7L, exports.latest.first().statusFor("q1")!!.targetQsoId)
        assertEquals(ExportStatus.Rejected, attempt("a2", QsoExchangeResult("q1", "a2", ExchangeOutcome.Rejected))!!.result)
        // The result names attempt a2 while a3 is the pending one, so it does not match and a3
        // stays Unknown.
        assertEquals(ExportStatus.Unknown, attempt("a3", QsoExchangeResult("q1", "a2", ExchangeOutcome.Imported, 8))!!.result)
    }
}
