/*
 * Converts CW QSO import requests and their results to and from flat maps of String, Int and Long
 * values, and pairs the packages that exchange them. The encode functions drop null fields. The
 * decode functions first run checkEnvelope, then validate each field, throwing
 * IllegalArgumentException on the first value that fails. The public validators and band are also
 * used outside decoding; the object holds no mutable state.
 */
package com.aldavo.exchange

import java.time.Instant
import java.util.Locale
import java.util.UUID

object QsoExchange {
    const val SOURCE = "com.aldavo"; const val TARGET = "com.qsllog"
    const val IMPORT = "com.qsllog.action.IMPORT_CW_QSO_V1"
    const val IMPORT_ACTIVITY = "com.qsllog.QsoImportActivity"
    const val OPEN = "com.qsllog.action.OPEN_CW_QSO_V1"
    const val EXTRA = "com.qsllog.extra.CW_QSO_V1"
    const val VERSION = 1
    /**
     * Limit for the size estimate in checkEnvelope: key lengths plus UTF-8 bytes of each string
     * value, with 8 counted for each number.
     */
    const val MAX_BYTES = 8 * 1024
    const val ADIF_ID = "APP_ALDAVO_SOURCE_QSO_ID"
    const val ADIF_ORIGIN = "APP_ALDAVO_FREQ_SOURCE"
    /**
     * Inclusive upper bound in Hz for validFrequency.
     */
    const val MAX_FREQUENCY = 1_000_000_000_000L
    /**
     * Together with maximumDate, bounds epoch-millisecond timestamps to the range from the start
     * of 1900 up to, but not including, the start of 2101.
     */
    private val minimumDate = Instant.parse("1900-01-01T00:00:00Z").toEpochMilli()
    private val maximumDate = Instant.parse("2101-01-01T00:00:00Z").toEpochMilli()
    /**
     * One or more runs of uppercase letters or digits joined by single slashes, so a leading,
     * trailing or doubled slash fails.
     */
    private val callPattern = Regex("[A-Z0-9]+(?:/[A-Z0-9]+)*")
    /**
     * A segment must end in a digit followed by at least one letter: "K1ABC" matches, while "P"
     * and "123" do not.
     */
    private val baseCallPattern = Regex("[A-Z0-9]*[0-9][A-Z]+")
    /**
     * The first digit is 1 to 5 and the others are 1 to 9, so "599" passes and "509" fails.
     */
    private val rstPattern = Regex("[1-5][1-9][1-9]")
    /**
     * checkEnvelope rejects any key outside this set; a missing required key is caught later by
     * that field's own check.
     */
    private val requestKeys = setOf("schemaVersion","sourceApp","sourceQsoId","attemptId","createdAtUtc","startedAtUtc","timeOrigin","callsign","stationCallsign","mode","frequencyHz","frequencyOrigin","rstSent","rstReceived","name","qth","notes")
    private val resultKeys = setOf("schemaVersion","sourceApp","sourceQsoId","attemptId","outcome","targetQsoId","deleted")

    /**
     * Only the QA caller is paired with the QA target; any other caller gets TARGET, and
     * callerPackage maps back the same way.
     */
    fun targetPackage(caller: String): String =
        if (caller == "com.aldavo.qa") "com.qsllog.dxqa" else TARGET

    fun callerPackage(receiver: String): String =
        if (receiver == "com.qsllog.dxqa") "com.aldavo.qa" else SOURCE

    /**
     * Enums are written by name and null fields are left out, so decode's optional reads them as
     * absent.
     */
    fun encode(request: QsoExchangeRequest): Map<String, Any> = fields(
        "schemaVersion" to VERSION, "sourceApp" to SOURCE, "sourceQsoId" to request.sourceQsoId,
        "attemptId" to request.attemptId, "createdAtUtc" to request.createdAtUtc, "mode" to "CW",
        "callsign" to request.callsign, "stationCallsign" to request.stationCallsign,
        "startedAtUtc" to request.startedAtUtc, "timeOrigin" to request.timeOrigin.name,
        "frequencyHz" to request.frequencyHz, "frequencyOrigin" to request.frequencyOrigin?.name,
        "rstSent" to request.rstSent, "rstReceived" to request.rstReceived,
        "name" to request.name, "qth" to request.qth, "notes" to request.notes
    )

    /**
     * The envelope is checked first, so key, type and size limits hold before any field is parsed.
     */
    fun decode(data: Map<String, Any>): QsoExchangeRequest {
        checkEnvelope(data, requestKeys)
        require(data["mode"] == "CW")
        val frequency = optional<Long>(data, "frequencyHz")
        val origin = optional<String>(data, "frequencyOrigin")?.let { FrequencyOrigin.valueOf(it) }
        // A frequency and its origin must be given together or not at all
        require(validFrequency(frequency) && (frequency == null) == (origin == null))
        val sourceQsoId = id(data, "sourceQsoId"); val attemptId = id(data, "attemptId")
        val timestamp = requireNotNull(data["createdAtUtc"] as? Long); require(validTime(timestamp))
        // callsign trims and uppercases, so " k1abc " decodes as "K1ABC".
        val call = requireNotNull(callsign(data["callsign"] as? String))
        // The station call is optional, but if present it must pass the same callsign check.
        val station = optional<String>(data, "stationCallsign")?.let { requireNotNull(callsign(it)) }
        val started = requireNotNull(data["startedAtUtc"] as? Long); require(validTime(started))
        val timeOrigin = TimeOrigin.valueOf(requireNotNull(data["timeOrigin"] as? String))
        val rstSent = optional<String>(data, "rstSent")?.also { require(validRst(it)) }
        val rstReceived = optional<String>(data, "rstReceived")?.also { require(validRst(it)) }
        val name = optional<String>(data, "name")?.also { require(validText(it, 100)) }
        val qth = optional<String>(data, "qth")?.also { require(validText(it, 160)) }
        val notes = optional<String>(data, "notes")?.also { require(validText(it, 500, true)) }
        return QsoExchangeRequest(sourceQsoId, attemptId, timestamp,
            call, station,
            started, timeOrigin,
            frequency, origin, rstSent, rstReceived, name, qth, notes)
    }

    /**
     * A false deleted flag is left out, and true is written as 1, which decodeResult maps back to
     * true.
     */
    fun encode(result: QsoExchangeResult): Map<String, Any> = fields(
        "schemaVersion" to VERSION, "sourceApp" to SOURCE, "sourceQsoId" to result.sourceQsoId,
        "attemptId" to result.attemptId, "outcome" to result.outcome.name,
        "targetQsoId" to result.targetQsoId, "deleted" to result.deleted.takeIf { it }?.let { 1 }
    )

    fun decodeResult(data: Map<String, Any>): QsoExchangeResult {
        checkEnvelope(data, resultKeys)
        val outcome = ExchangeOutcome.valueOf(requireNotNull(data["outcome"] as? String))
        val targetId = optional<Long>(data, "targetQsoId")
        val deleted = optional<Int>(data, "deleted")
        // Only an import carries a target id, and only a rejection may report a deletion
        require(if (outcome == ExchangeOutcome.Imported) targetId != null && targetId > 0 else targetId == null)
        // && binds tighter than ||, so this means deleted is absent, or it is 1 and the outcome is
        // Rejected.
        require(deleted == null || deleted == 1 && outcome == ExchangeOutcome.Rejected)
        return QsoExchangeResult(id(data, "sourceQsoId"), id(data, "attemptId"), outcome, targetId, deleted == 1)
    }

    // Accepts only the canonical 36-character textual form
    fun uuid(value: String?): String? = value?.takeIf { it.length == 36 && runCatching { UUID.fromString(it).toString() == it }.getOrDefault(false) }
    /**
     * Example: "K1ABC/P" is 7 characters long, matches callPattern, and its "K1ABC" segment
     * matches baseCallPattern, so it is accepted.
     */
    fun callsign(value: String?): String? =
        value?.trim()?.uppercase(Locale.ROOT)?.takeIf {
            it.length in 3..24 && callPattern.matches(it) && it.split('/').any(baseCallPattern::matches)
        }
    fun validRst(value: String) = rstPattern.matches(value)
    /**
     * Half-open range: a minimumDate value passes and a maximumDate value fails.
     */
    fun validTime(value: Long) = value in minimumDate..<maximumDate
    /**
     * Absence is valid; zero and negative values fail.
     */
    fun validFrequency(value: Long?) = value == null || value in 1..MAX_FREQUENCY
    // Rejects control characters (except CR, LF and tab when multiline) and the replacement character
    fun validText(value: String, limit: Int, multiline: Boolean = false) =
        value.length <= limit && value.none { it.isISOControl() && (!multiline || it.code !in intArrayOf(10, 13, 9)) || it == '\uFFFD' }
    /**
     * Ranges are inclusive Hz values: 14_025_000 gives "20m", and null or any frequency outside
     * every band gives null.
     */
    fun band(hz: Long?): String? = when (hz) {
        in 135_700L..137_800L -> "2190m"; in 472_000L..479_000L -> "630m"
        in 1_800_000L..2_000_000L -> "160m"; in 3_500_000L..4_000_000L -> "80m"
        in 5_060_000L..5_450_000L -> "60m"; in 7_000_000L..7_300_000L -> "40m"
        in 10_100_000L..10_150_000L -> "30m"; in 14_000_000L..14_350_000L -> "20m"
        in 18_068_000L..18_168_000L -> "17m"; in 21_000_000L..21_450_000L -> "15m"
        in 24_890_000L..24_990_000L -> "12m"; in 28_000_000L..29_700_000L -> "10m"
        in 50_000_000L..54_000_000L -> "6m"; in 70_000_000L..71_000_000L -> "4m"
        in 144_000_000L..148_000_000L -> "2m"; in 222_000_000L..225_000_000L -> "1.25m"
        in 420_000_000L..450_000_000L -> "70cm"; in 902_000_000L..928_000_000L -> "33cm"
        in 1_240_000_000L..1_300_000_000L -> "23cm"; else -> null
    }

    // Builds a map, leaving out entries whose value is null
    private fun fields(vararg pairs: Pair<String, Any?>) =
        pairs.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()

    // Validates the allowed keys, schema header, value types and total payload size
    private fun checkEnvelope(data: Map<String, Any?>, keys: Set<String>) {
        // Every key must be in the allowed set.
        require(data.size <= keys.size && data.keys.all(keys::contains))
        // A boxed Long 1 is not equal to Int 1, so the version must arrive as an Int.
        require(data["schemaVersion"] == VERSION && data["sourceApp"] == SOURCE)
        require(data.values.all { it is String || it is Int || it is Long })
        // Example: "name" to "Bob" counts 4 + 3 = 7, and "frequencyHz" to any Long counts 11 + 8 =
        // 19.
        require(data.entries.sumOf { it.key.length + ((it.value as? String)?.toByteArray(Charsets.UTF_8)?.size ?: 8) } <= MAX_BYTES)
    }

    /**
     * Throws when the key is missing, is not a String, or is not a canonical UUID.
     */
    private fun id(data: Map<String, Any?>, key: String) = requireNotNull(uuid(data[key] as? String))
    // An absent key yields null; a present key must hold a value of type T
    private inline fun <reified T> optional(data: Map<String, Any?>, key: String): T? =
        if (!data.containsKey(key)) null else requireNotNull(data[key] as? T)
}
