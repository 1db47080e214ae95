/*
 * Parses a size-capped INI byte array into ordered sections, fields and diagnostics. The bytes are
 * decoded first, then scanned line by line, and a mutable reference to the current section's field
 * map decides where each key goes. Breaking a hard limit on size, control characters, line count,
 * line length or section count discards everything through invalid. Malformed or repeated sections
 * and fields only add a diagnostic, and parsing goes on.
 */
package com.aldavo.rig

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import kotlin.text.Charsets

/** Безопасный read-only просмотрщик INI: кодировка, структура и разрешительные диагностики. */
object IniReader {
    const val MAX_BYTES = 64 * 1024

    fun parse(bytes: ByteArray): IniDocument {
        if (bytes.size > MAX_BYTES) return invalid("Размер INI превышает 64 КиБ")
        val text = when {
            // An FF FE byte-order mark drops the two marker bytes and reads the rest as UTF-16LE,
            // and FE FF below does the same for UTF-16BE.
            bytes.take(2) == listOf<Byte>(-1, -2) -> {
                String(bytes.copyOfRange(2, bytes.size), Charsets.UTF_16LE)
            }
            bytes.take(2) == listOf<Byte>(-2, -1) -> {
                String(bytes.copyOfRange(2, bytes.size), Charsets.UTF_16BE)
            }
            else -> try {
                // A fresh decoder reports malformed input instead of replacing it, so any invalid
                // UTF-8 sequence makes the whole buffer get re-read as windows-1252.
                Charsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(bytes)).toString()
            } catch (cause: CharacterCodingException) {
                String(bytes, charset("windows-1252"))
            }
        }.removePrefix("\uFEFF")
        // This runs after a leading U+FEFF is removed, and any C0 control other than tab, CR or LF
        // rejects the whole document.
        if (text.any { it.code < 0x20 && it !in "\t\r\n" }) {
            return invalid("Управляющий символ в INI")
        }
        val sections = linkedMapOf<String, IniSection>()
        val diagnostics = mutableListOf<IniDiagnostic>()
        var current: MutableMap<String, IniField>? = null
        text.lineSequence().forEachIndexed { zeroBased, rawLine ->
            if (zeroBased >= 2_500 || rawLine.length > 1_024) {
                return invalid("Слишком много строк или слишком длинная строка INI", zeroBased + 1)
            }
            val line = zeroBased + 1
            val content = rawLine.withoutComment().trim()
            if (content.isEmpty() || content.startsWith('#')) return@forEachIndexed
            if (content.startsWith('[')) {
                val name = content.removeSurrounding("[", "]").trim().lowercase()
                // removeSurrounding strips only when both brackets are present, so "[a" keeps its
                // '[' and fails the endsWith check. Names are lowercased first, so "[MAIN]" after
                // "[Main]" counts as a repeat.
                if (name.isBlank() || !content.endsWith(']') || name.any { it in "[]" } || name in sections) {
                    diagnostics += IniDiagnostic(line, "Недопустимая или повторная секция", true)
                    // Clearing current turns every field up to the next valid header into a
                    // diagnostic, instead of letting it land in the previous section.
                    current = null
                } else {
                    val fields = linkedMapOf<String, IniField>()
                    sections[name] = IniSection(name, line, fields)
                    current = fields
                }
                if (sections.size > 128) return invalid("Слишком много секций", line)
            } else {
                val separator = content.indexOf('=')
                val target = current
                // A separator below 1 covers both a missing '=' (-1) and an empty key at position
                // 0.
                if (separator < 1 || target == null) {
                    diagnostics += IniDiagnostic(line, "Ожидалось поле внутри секции", true)
                } else {
                    val key = content.substring(0, separator).trim().lowercase()
                    val field = IniField(key, content.substring(separator + 1).trim(), line)
                    // putIfAbsent keeps the first value of a repeated key and reports only the
                    // later occurrence.
                    if (key.isEmpty() || target.putIfAbsent(key, field) != null) {
                        diagnostics += IniDiagnostic(line, "Пустое или повторное поле", true)
                    }
                }
            }
        }
        return IniDocument(sections.values.toList(), diagnostics)
    }

    /** Обрезает комментарий после ';', кроме ';' внутри круглых скобок. */
    private fun String.withoutComment(): String {
        var inBytes = false
        // A ';' starts a comment only outside parentheses, and ')' clears the flag, so "a=(x;y)
        // ;c" becomes "a=(x;y) ".
        for (i in indices) when (this[i]) {
            '(' -> inBytes = true
            ')' -> inBytes = false
            ';' -> if (!inBytes) return substring(0, i)
        }
        return this
    }

    private fun invalid(message: String, line: Int = 0) =
        IniDocument(emptyList(), listOf(IniDiagnostic(line, message, true)))
}
