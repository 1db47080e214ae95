/*
 * Tests the QsoExchange wire format and the ADIF output. A request must come back unchanged after
 * encode, an Intent bundle and decode. The result decoder must refuse a changed schema version or
 * an unknown key. QsoAdif must write the sample QSO's fields in ASCII.
 */
package com.aldavo.exchange

import android.content.Intent
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QsoExchangeTest {
    /**
     * The sample request includes a Cyrillic name and a text containing a newline, so both the
     * wire path and the ADIF path handle them.
     */
    private val request = QsoExchangeRequest(UUID.randomUUID().toString(), UUID.randomUUID().toString(), 1_700_000_000_000,
        "K1ABC", "R1ABC", 1_699_999_000_000, TimeOrigin.SessionStart, 14_025_000, FrequencyOrigin.Vfo,
        "599", "579", "Иван", null, "QSL\nvia bureau")

    /**
     * Passes the map through an Intent extra as a bundle and reads its fields back, as a receiving
     * app would.
     */
    private fun wire(fields: Map<String, Any?>) = Intent(QsoExchange.IMPORT).putExtra(QsoExchange.EXTRA, fields.wireBundle()).wireFields()

    @Test
    fun requestCrossesTheWire() {
        assertEquals(request, QsoExchange.decode(wire(QsoExchange.encode(request))))
    }

    @Test
    fun resultWithWrongVersionOrExtraKeyIsRefused() {
        val result = QsoExchange.encode(QsoExchangeResult(request.sourceQsoId, request.attemptId, ExchangeOutcome.Imported, 5))
        assertEquals(5L, QsoExchange.decodeResult(wire(result)).targetQsoId)
        assertThrows(IllegalArgumentException::class.java) { QsoExchange.decodeResult(wire(result + ("schemaVersion" to 2))) }
        assertThrows(IllegalArgumentException::class.java) { QsoExchange.decodeResult(wire(result + ("extra" to "x"))) }
    }

    @Test
    fun adifHoldsTheQsoInAscii() {
        val adif = String(QsoAdif.write(request), Charsets.US_ASCII)
        // 14 025 000 Hz is expected as 14.025 MHz on the 20m band, the Cyrillic name as Ivan, and
        // QSO_DATE as taken from the request's millisecond timestamp.
        listOf("<CALL:5>K1ABC", "<BAND:3>20m", "<MODE:2>CW", "<FREQ:6>14.025", "<NAME:4>Ivan", "<QSO_DATE:8>20231114").forEach {
            assertTrue(adif, it in adif)
        }
    }
}
