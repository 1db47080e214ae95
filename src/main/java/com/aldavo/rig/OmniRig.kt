/*
 * Checks an OmniRig-style INI profile and compiles it into a RigProfile of status polls,
 * collecting every problem as an IniDiagnostic instead of failing outright. Each status section
 * becomes one StatusQuery, built from field text turned into bytes, masks and decimals. Any fault
 * is raised as InvalidField through invalid and caught per section, so a bad section is dropped
 * while the others are still checked. A profile is produced only when no error diagnostic remains
 * and some section fixed the protocol.
 */
package com.aldavo.rig

import java.math.BigDecimal

object OmniRig {
    /**
     * Keys are mode flag names accepted in FlagN fields; they are also folded into flags.
     */
    internal val modes = mapOf("pmcw_u" to "CW-U", "pmcw_l" to "CW-L", "pmssb_u" to "USB", "pmssb_l" to "LSB", "pmdig_u" to "DATA-U", "pmdig_l" to "DATA-L", "pmam" to "AM", "pmfm" to "FM")
    /**
     * matches() needs the whole name, so "status" and "status3" qualify but "statusx" does not.
     */
    private val status = Regex("status[0-9]*")
    private val numeric = Regex("value[0-9]+")
    private val flag = Regex("flag[0-9]+")
    private val frequencies = setOf("pmfreq", "pmfreqa", "pmfreqb")
    private val flags = modes.keys + setOf("pmvfoaa", "pmvfoab", "pmvfoba", "pmvfobb", "pmvfoa", "pmvfob", "pmspliton", "pmsplitoff", "pmrx", "pmtx")

    /**
     * Same check with no NativeRig passed to CatReads.protocol.
     */
    fun validate(name: String, bytes: ByteArray): ProfileCheck = validate(name, bytes, null)

    internal fun validate(name: String, bytes: ByteArray, rig: NativeRig?): ProfileCheck {
        val document = IniReader.parse(bytes)
        val diagnostics = document.diagnostics.toMutableList()
        val queries = mutableListOf<StatusQuery>()
        var protocol: CatProtocol? = null
        for (section in document.sections) {
            // Only status sections are compiled; any other section, meta included, gets a
            // diagnostic and is skipped.
            if (!status.matches(section.name)) { diagnostics += IniDiagnostic(section.line, "Секция [${section.name}] не выполняется"); continue }
            try {
                val command = section.fields["command"] ?: invalid(section.line, "Отсутствует Command")
                val commandBytes = bytes(command)
                val commandFragments = CatReads.commands(commandBytes)
                // A non-error diagnostic here drops the section without blocking the profile.
                val commandProtocol = CatReads.protocol(commandFragments.first(), rig) ?: invalid(command.line, "Запрос вне каталога безопасного чтения", false)
                // The protocol is fixed by the first section that compiles, because it is assigned
                // only after that section succeeds.
                if (protocol != null && protocol != commandProtocol) invalid(command.line, "Смешанные протоколы в одном профиле")
                // Every fragment counts toward the limit even though a combined command yields one
                // query, so 11 queries plus a two-fragment VS;FT; gives 13 and is rejected.
                if (queries.size + commandFragments.size > 12) invalid(command.line, "Максимум 12 STATUS-запросов")
                queries += if (commandFragments.size > 1) combinedVfoQueries(section, commandFragments, diagnostics) else listOf(compile(section, commandBytes, commandProtocol, diagnostics))
                protocol = commandProtocol
            } catch (error: InvalidField) {
                diagnostics += error.diagnostic
            }
        }
        // An error, so a profile never builds unless some kept query reads pmfreq, pmfreqa or
        // pmfreqb.
        if (queries.none { query -> query.values.any { it.parameter in frequencies } }) diagnostics += IniDiagnostic(0, "Нет безопасного запроса с поддерживаемым полем частоты", true)
        // Author and source come from the first [rig] or [meta] section, clipped to 160 and 240
        // characters.
        val meta = document.sections.firstOrNull { it.name == "rig" || it.name == "meta" }?.fields.orEmpty()
        val profile = if (diagnostics.none { it.error } && protocol != null) RigProfile(
            name.take(80), protocol, queries.toList(), diagnostics.toList(), meta["author"]?.value?.take(160),
            meta["source"]?.value?.take(240), rig
        ) else null
        return ProfileCheck(profile, diagnostics.toList())
    }

    private fun compile(section: IniSection, command: ByteArray, protocol: CatProtocol, diagnostics: MutableList<IniDiagnostic>): StatusQuery {
        // A ReplyLength of 0 is accepted but treated as absent.
        val explicitReplyLength = section.fields["replylength"]?.takeUnless { it.value.isBlank() }
        // Values outside 0..512 or non-numeric are errors; 0 becomes null, so it then needs
        // ReplyEnd.
        val replyLength = explicitReplyLength?.let {
            (it.value.toIntOrNull()?.takeIf { parsed -> parsed in 0..512 } ?: invalid(it.line, "ReplyLength вне 0–512")).takeIf { parsed -> parsed > 0 }
        }
        val replyEnd = section.fields["replyend"]?.takeUnless { it.value.isBlank() }?.let { bytes(it) }
        if (replyLength == null && replyEnd == null) invalid(section.line, "Нужны ReplyLength или ReplyEnd")
        val isAscii = protocol == CatProtocol.Ascii
        // ASCII replies must end with exactly ";" when ReplyEnd is set, and a ReplyLength of 1 or
        // 2 is refused; a null length is not in 1..2.
        if (isAscii && ((replyEnd != null && !replyEnd.contentEquals(byteArrayOf(';'.code.toByte()))) || replyLength in 1..2)) invalid(section.line, "ASCII CAT требует кадр с разделителем ;")
        // Yaesu binary polls need a fixed 5-byte frame and no end marker.
        if (protocol == CatProtocol.YaesuBinary && (replyLength != 5 || replyEnd != null)) invalid(section.line, "Запрос 00 00 00 00 03 ожидает ровно 5 байт")
        if (replyEnd != null && replyLength != null && replyEnd.size > replyLength) invalid(section.line, "ReplyEnd длиннее кадра")
        val validate = section.fields["validate"]?.takeUnless { it.value.isBlank() }?.let { mask(it, split(it.value)) }
        val values = mutableListOf<NumericValue>()
        val rules = mutableListOf<ReplyFlag>()
        // Field keys are compared in lower case, as the lookups for "command" and the others
        // assume.
        section.fields.values.forEach { field ->
            when {
                numeric.matches(field.key) -> {
                    val parts = split(field.value)
                    if (parts.size != 6) invalid(field.line, "ValueN требует 6 полей")
                    val parameter = parts.last().lowercase()
                    // Only frequency parameters are compiled; other parameters give a diagnostic,
                    // and the section still compiles.
                    if (parameter in frequencies) try {
                        values += value(field, parts, parameter, replyLength)
                    } catch (error: InvalidField) {
                        // Non-error faults, such as an unknown format, skip only this value;
                        // errors abandon the whole section.
                        if (!error.diagnostic.error) diagnostics += error.diagnostic else throw error
                    } else diagnostics += IniDiagnostic(field.line, "Неподдерживаемый параметр ${parts.last().take(32)}")
                }
                flag.matches(field.key) -> {
                    val parts = split(field.value)
                    // Two parts are expected and mask, three are mask then expected, and the last
                    // part is always the parameter.
                    if (parts.size !in 2..3) invalid(field.line, "FlagN требует маску и параметр")
                    val parameter = parts.last().lowercase()
                    if (parameter in flags) rules += ReplyFlag(mask(field, parts.dropLast(1)), parameter)
                    else diagnostics += IniDiagnostic(field.line, "Неподдерживаемый флаг ${parts.last().take(32)}")
                }
                field.key !in setOf("command", "replylength", "replyend", "validate") ->
                    diagnostics += IniDiagnostic(field.line, "Поле ${field.key.take(32)} не используется")
            }
        }
        // Masks are checked against the frame only when its length is known.
        replyLength?.let { length ->
            (listOfNotNull(validate) + rules.map { it.mask }).forEach { if (it.size > length) invalid(section.line, "Маска длиннее кадра") }
        }
        // A non-error skip, so a section with no usable value or flag does not block the profile.
        if (values.isEmpty() && rules.isEmpty()) invalid(section.line, "Запрос без поддерживаемой телеметрии пропущен", false)
        return StatusQuery(command, replyLength, replyEnd, validate, values, rules, section.line)
    }

    /**
     * For a combined VS;FT; command only the VS; part is polled; its VS0/VS1 reply selects the active VFO.
     */
    private fun combinedVfoQueries(section: IniSection, commands: List<ByteArray>, diagnostics: MutableList<IniDiagnostic>): List<StatusQuery> {
        // A "VS0;" reply is 4 bytes, which is why the query is given length 4 and no end marker.
        diagnostics += IniDiagnostic(section.line, "Из VS;FT; используется только VS для активного VFO")
        // Index 0 maps "(VS0;)" to pmvfoa and 1 maps "(VS1;)" to pmvfob; with no dots, every mask
        // byte is FF.
        val selector = listOf("pmvfoa", "pmvfob").mapIndexed { index, parameter ->
            ReplyFlag(mask(IniField("flag", "", section.line), listOf("(VS$index;)")), parameter)
        }
        return listOf(StatusQuery(commands.first(), 4, null, null, emptyList(), selector, section.line))
    }

    private fun value(field: IniField, parts: List<String>, parameter: String, replyLength: Int?): NumericValue {
        val offset = parts[0].toIntOrNull()?.takeIf { it in 0..<512 } ?: invalid(field.line, "Недопустимое смещение")
        val length = parts[1].toIntOrNull()?.takeIf { it in 1..16 } ?: invalid(field.line, "Недопустимая длина числа")
        // Without ReplyLength the bound is 512; offset 2 with length 11 fits a 14-byte frame
        // because 13 ≤ 14.
        if (offset + length > (replyLength ?: 512)) invalid(field.line, "Число выходит за границы кадра")
        // The format text must be "vf" plus an enum name, compared without case.
        val format = ValueFormat.entries.firstOrNull { parts[2].equals("vf${it.name}", true) } ?: invalid(field.line, "Неподдерживаемый формат ${parts[2].take(32)}", false)
        if (format in setOf(ValueFormat.BcdLS, ValueFormat.BcdBS) && length < 2) invalid(field.line, "Нет байта BCD-числа")
        return NumericValue(offset, length, format, parseDecimal(field, parts[3]), parseDecimal(field, parts[4]), parameter)
    }

    private fun parseDecimal(field: IniField, raw: String): BigDecimal {
        // Up to 12 digits each side, with a comma or dot separator and no exponent; "-1,5" gives
        // -1.5, ".5" passes and "5." fails.
        val normalized = if (!raw.matches(Regex("[+-]?(?:[0-9]{1,12}(?:[.,][0-9]{1,12})?|[.,][0-9]{1,12})"))) null
            else raw.replace(',', '.').toBigDecimalOrNull()
        return normalized ?: invalid(field.line, "Недопустимый множитель или слагаемое")
    }

    /**
     * Splits on '|' outside parentheses and trims parts, so "(A|B)|pmfreq" gives "(A|B)" and
     * "pmfreq"; parentheses do not nest, and an empty value gives one empty part.
     */
    private fun split(value: String): List<String> {
        val result = mutableListOf<String>()
        var start = 0
        var parentheses = false
        for (index in value.indices) when (value[index]) {
            // A '|' inside parenthesized text is part of the text, not a field separator.
            '(' -> parentheses = true
            ')' -> parentheses = false
            '|' -> if (!parentheses) { result += value.substring(start, index).trim(); start = index + 1 }
        }
        result += value.substring(start).trim()
        return result
    }

    private fun mask(field: IniField, parts: List<String>): ReplyMask {
        if (parts.size !in 1..2) invalid(field.line, "Неверный синтаксис маски")
        // Without an explicit mask, "." is a don't-care byte in parenthesized text and 00 is one in hex.
        val literalWildcards = parts.last().startsWith('(')
        val expected = bytes(field.copy(value = parts.last()), 512)
        val mask = if (parts.size == 2) bytes(field.copy(value = parts.first()), 512) else ByteArray(expected.size) {
            // Wildcard bytes are zeroed in expected itself so the later bit check accepts them.
            if (if (literalWildcards) expected[it] == '.'.code.toByte() else expected[it] == 0.toByte()) { expected[it] = 0; 0.toByte() } else (-1).toByte()
        }
        // Expected may only set bits the mask keeps: mask 0F with expected 13 fails, since 0x13
        // and 0x0F is 0x03.
        if (mask.size != expected.size || expected.indices.any { expected[it].toInt() and mask[it].toInt() != expected[it].toInt() }) invalid(field.line, "Маска и ожидаемые биты несовместимы")
        return ReplyMask(mask, expected)
    }

    private fun bytes(field: IniField, maxLength: Int = 64): ByteArray {
        val raw = field.value
        val value = if (raw.startsWith('(') && raw.endsWith(')')) raw.substring(1, raw.lastIndex).also {
            // Text bytes must be printable ASCII from space to '~', with no inner parentheses.
            if (it.any { ch -> ch !in ' '..'~' || ch in "()" }) invalid(field.line, "Текстовые байты должны быть ASCII")
        }.toByteArray(Charsets.US_ASCII)
        else {
            // Dots, spaces and tabs only separate hexadecimal bytes.
            val hex = raw.replace(".", "").replace(" ", "").replace("\t", "")
            // Both digits of each byte must be hex, so "1A 2" fails on its odd count.
            if (hex.length % 2 != 0 || hex.any { it.digitToIntOrNull(16) == null }) invalid(field.line, "Недопустимые hex-байты")
            ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        }
        // Empty results such as "()" fail here, as does anything over maxLength: 64 by default and
        // 512 for masks.
        if (value.size !in 1..maxLength) invalid(field.line, "Недопустимая длина байтов")
        return value
    }
    /**
     * error=false turns the fault into a warning, which never blocks the profile.
     */
    private fun invalid(line: Int, message: String, error: Boolean = true): Nothing = throw InvalidField(IniDiagnostic(line, message, error))
    private class InvalidField(val diagnostic: IniDiagnostic) : IllegalArgumentException()
}
