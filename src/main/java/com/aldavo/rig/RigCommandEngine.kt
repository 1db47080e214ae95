/*
 * Sends text or binary CAT queries to a transceiver over a CatPort and turns the replies into a
 * frequency, VFO, mode, TX and split snapshot, plus optional CW settings. Every request goes
 * through exchange, which clears leftover input, writes the command and waits up to a time limit
 * for readReply to assemble a valid frame. The engine holds shared state across calls: the read
 * buffer, the pending byte queue and the model confirmed by identify. A profile tied to a model
 * can only be polled after identify succeeds for that same model.
 */
package com.aldavo.rig

import java.io.IOException
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.text.Charsets

// Минимальная задержка (тайм-аут) между обменом с трансивером.
private const val RIG_COMMAND_TIMEOUT_MIN_MS = 100L

// Максимальная задержка (тайм-аут) между обменом с трансивером.
private const val RIG_COMMAND_TIMEOUT_MAX_MS = 3000L

// Максимальный размер кадра CAT.
private const val MAX_CAT_FRAME_BYTES = 512

// Обмен командами CAT с трансивером.
class RigCommandEngine (
    private val port: CatPort,
    private val timeoutMs: Long
) {
    // Переменная проверенной модели рации.
    private var verifiedModel: NativeRig? = null

    init {
        // A timeout outside 100 to 3000 ms makes construction fail with IllegalArgumentException.
        require(timeoutMs in RIG_COMMAND_TIMEOUT_MIN_MS..RIG_COMMAND_TIMEOUT_MAX_MS)
    }
    // Функция проверки идентификационных параметров рации.
    suspend fun identify(model: NativeRig) {
        // The old model is cleared first, so a failed or timed-out identify leaves no model
        // confirmed.
        verifiedModel = null
        // This expects an ASCII reply of exactly 7 bytes that ends in ';'.
        val response = exchange(
            StatusQuery("ID;".toByteArray(Charsets.UTF_8), 7, null, null, emptyList(), emptyList(), 0),
            CatProtocol.Ascii).toString(Charsets.US_ASCII)
        // The whole reply, terminator included, must equal model.identity.
        if (response != model.identity) throw IOException("CAT ID не соответствует ${model.title}")
        verifiedModel = model
    }
     // Функция запроса текущих параметров рации.
    suspend fun poll(profile: RigProfile): CatSnapshot {
        // A generic profile needs no identify, but a model-specific one needs the same model to
        // have been confirmed.
        if (profile.native == null || profile.native == verifiedModel)
        {
            val fields = mutableMapOf<String, Long>()
            val flags = mutableSetOf<String>()

            // Queries run in profile order, with a 20 ms pause before every query except the
            // first.
            for ((queryIndex, query) in profile.queries.withIndex())
            {
                // Пауза между последовательными запросами STATUS.
                if (queryIndex > 0) delay(20L)
                val frame = exchange(query, profile.protocol, profile.native)

                try
                {
                    for (value in query.values)
                    {
                        // Each decoded value must be positive. A parameter that two queries both
                        // report must get the same value, or the poll fails with IOException.
                        val frequency = value.decode(frame)
                        require(frequency > 0)
                        require(fields.putIfAbsent(value.parameter, frequency) == null || fields[value.parameter] == frequency)
                    }
                }
                catch (e: ArithmeticException){ throw IOException("Переполнение частоты в STATUS, строка ${query.line}") }
                catch (e: IllegalArgumentException){ throw IOException("Некорректная частота в STATUS, строка ${query.line}") }

                // A flag is recorded only when its mask matches the raw reply.
                for (flag in query.flags)
                { if (flag.mask.matches(frame)) flags += flag.parameter }
            }

            val frequencyA = fields["pmfreqa"]
            val frequencyB = fields["pmfreqb"]
            val onVfoA = flags.intersect(setOf("pmvfoaa","pmvfoab","pmvfoa")).isNotEmpty()
            val onVfoB = flags.intersect(setOf("pmvfoba","pmvfobb","pmvfob")).isNotEmpty()
            // choice returns null when both flags or neither are set, so a VFO state that is
            // unknown or contradictory gives a null vfo.
            val vfo = choice(onVfoA, onVfoB, "A", "B")
            val mode = flags.mapNotNull { OmniRig.modes[it] }.distinct().singleOrNull()
            // pmfreq wins if present. Otherwise, for example with vfo null, no A value and B =
            // 7000000, the result is 7000000.
            val current = fields["pmfreq"] ?: if (vfo == "A" || (vfo != "B" && frequencyA != null)) frequencyA else frequencyB
            val rx = flags.contains("pmrx")
            val tx = flags.contains("pmtx")
            // Only pmrx gives false and only pmtx gives true. Both or neither give null, and split
            // follows the same rule.
            val transmitting = choice(rx,tx,false,true)
            val split = choice(flags.contains("pmsplitoff"), flags.contains("pmspliton"), false, true)

            return CatSnapshot(current, frequencyA, frequencyB, vfo, mode, transmitting, split)
        }
        else
        {
            throw IOException("Сначала подтвердите CAT ID модели")
        }
    }
    // Функция запроса параметров оперативности рации.
    suspend fun readRfSettings(sample: CatSnapshot): CatRfSettings?
    {
        // Without a confirmed model, or with an unknown VFO, no settings are read.
        val model = verifiedModel ?: return null
        val command = when(sample.vfo)
        {
            "A" -> "IF;"
            "B" -> "OI;"
            else -> return null
        }

        // The reply must be exactly 28 characters. Any timeout or I/O error gives null instead of
        // failing.
        val frame = readRfSettingsOptional(model, command, 28) ?: return null

        val mode = when(frame[21])
        {
            '3' -> "CW-U"
            '7' -> "CW-L"
            else->null
        }

        // Characters 5 to 13 are taken as the frequency.
        val frequency = frame.substring(5, 14).toLongOrNull()
        // The reply is used only if its frequency and mode match the snapshot and character 22 is
        // '0'.
        if(frequency != sample.frequencyHz || mode != sample.mode || frame[22] != '0') return null

        val ritHz = when(frame[19])
        {
            '0' -> 0
            '1' -> frame.substring(14, 19).toIntOrNull()
            else -> null
        }

        // Two digits in the range 0..75 map to 300 + 10n Hz, so 50 gives 800 Hz. Anything else
        // gives null.
        val pitchHz = readRfSettingsOptional(model, "KP;", 5)?.substring(2, 4)?.toIntOrNull()?.takeIf { it in 0..75 }?.let { 300 + it * 10}
        // The setting command depends on the model, and character 8 of the reply selects the
        // display.
        val displaySetting = readRfSettingsOptional(model, if (model == NativeRig.Ft710) "EX020118;" else "EX020115;", 10)

        val display = when (displaySetting?.get(8))
        {
            '0' -> CwDisplay.Direct
            '1' -> CwDisplay.PitchOffset
            else -> null
        }

        return CatRfSettings(pitchHz, display, ritHz)
    }
    // Функция чтения дополнительных параметров оперативности рации.
    private suspend fun readRfSettingsOptional(model: NativeRig, command: String, length: Int): String?
    {
        val query = command.toByteArray(Charsets.UTF_8)
        // Because timeoutMs is at least 100, the wait here is always 100 ms.
        return try { exchange(StatusQuery(query, length, null, null, emptyList(), emptyList(), 0), CatProtocol.Ascii, model, minOf(timeoutMs, 100L)).toString(Charsets.US_ASCII)}
        catch (e: IOException) { null }
    }


    // Функция выбора первого значения или второго.
    private fun <T> choice(a: Boolean, b: Boolean, first: T, second: T): T?
    { return when {a==b -> null; a ->first; else -> second} }

    // Функция обмена данными с трансивером.
    @Throws(IOException::class)
    private suspend fun exchange(query: StatusQuery, protocol: CatProtocol,
                                 model: NativeRig? = null, wait: Long = timeoutMs): ByteArray
    {
        // This throws IllegalStateException when the protocol given does not match what CatReads
        // reports for this command and model.
        check(CatReads.protocol(query.command, model) == protocol)
        // Bytes left over from an earlier reply are dropped so they cannot be taken as this reply.
        pending.clear()
        port.write(query.command.copyOf())

        // On timeout, withTimeoutOrNull cancels readReply, and the null result becomes an
        // IOException.
        return withTimeoutOrNull(wait) { readReply(query, protocol)}
            ?: throw IOException("Таймаут CAT ${query.display} (строка ${query.line})")
    }

    // Функция запроса ответа от рации.
    internal suspend fun readReply(query: StatusQuery, protocol: CatProtocol): ByteArray
    {
        // With no explicit end and a binary protocol, a frame completes only by length. With
        // neither an end nor a length it never completes and times out.
        val terminator = query.end ?: if (protocol == CatProtocol.Ascii) byteArrayOf(';'.code.toByte()) else null
        val output = ArrayList<Byte>()
        // For "ID;" the reply must begin with "ID" and be longer than 2 bytes.
        val echoPrefix = if (protocol == CatProtocol.Ascii) query.command.dropLast(1) else emptyList()

        while (true)
        {
            currentCoroutineContext().ensureActive()
            if (pending.isEmpty())
            {
                val read = port.read(buffer, 65)

                if (read > buffer.size) throw IOException("Неверная длина USB CAT")
                // An empty read waits 1 ms, which gives way to the timeout instead of spinning.
                if (read <= 0) delay(1L)
                for (index in 0 until read) pending.addLast(buffer[index])
                continue
            }

            val value = pending.removeFirst()
            // Leading CR and LF bytes are skipped in ASCII mode.
            if (protocol == CatProtocol.Ascii && output.isEmpty() && value.toInt() in listOf('\n'.code, '\r'.code)) continue
            output.add(value)
            if (output.size > MAX_CAT_FRAME_BYTES) throw IOException("Кадр CAT превышает $MAX_CAT_FRAME_BYTES байт")

            val complete = if (terminator == null) {
                query.length?.let { output.size == it } ?: false
            } else {
                output.size >= terminator.size && terminator.indices.all { output[output.size - terminator.size + it] == terminator[it] }
            }
            if (complete) {
                val reply = output.toByteArray()
                val validLength = query.length == null || query.length == output.size
                val validEcho = output.take(echoPrefix.size) == echoPrefix && reply.size > echoPrefix.size
                // A complete frame that fails the length, echo or validate check is thrown away,
                // and reading goes on until a valid frame arrives or time runs out.
                if (validLength && validEcho && (query.validate?.matches(reply) != false)) return reply
                output.clear()
            }
        }
    }

    /**
     * The buffer and the pending queue are shared by all calls, and each exchange clears pending
     * before it writes.
     */
    private val buffer = ByteArray(MAX_CAT_FRAME_BYTES)
    private val pending = ArrayDeque<Byte>()
}
