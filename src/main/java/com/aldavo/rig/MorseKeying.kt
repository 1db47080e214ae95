/*
 * Turns text into a KeyingPlan. Whitespace marks word gaps, text from '<' through '>' is one
 * token, and every other character is looked up in MorseAlphabet.encode. The total duration is
 * checked only after the plan is built.
 */
package com.aldavo.rig

import com.aldavo.dsp.MorseAlphabet

/** Compiles text into Morse key-down/key-up steps measured in dot units, keeping each character's position. */
object MorseKeying {
    fun compile(text: String, wpm: Int): KeyingPlan {
        require(wpm in 5..40) { "Допустимо 5–40 WPM" }
        // The length limit counts leading and trailing whitespace, because trimming comes after
        // it.
        require(text.length <= 256) { "Максимум 256 символов" }
        val message = text.trim()
        require(message.isNotEmpty()) { "Сообщение пустое" }
        val steps = mutableListOf<KeyingStep>()
        val symbols = mutableListOf<IntRange>()
        var position = 0
        var wordGap = false
        while (position < message.length) {
            // A run of whitespace only sets the flag, so several spaces still give one seven-unit
            // gap.
            if (message[position] in " \t\n\r") { wordGap = true; position++; continue }
            // A token starting with '<' runs through the next '>', so "<AR>" at position 0 gives
            // end 4.
            val end = if (message[position] == '<') {
                (message.indexOf('>', position).takeIf { it >= 0 }
                    ?: throw IllegalArgumentException("Незакрытый prosign, позиция ${position + 1}")) + 1
            } else position + 1
            val token = message.substring(position, end)
            require(token.all { it.code in 32..126 }) { "Неподдерживаемый символ в позиции ${position + 1}" }
            val code = MorseAlphabet.encode[token.uppercase()]
                ?: throw IllegalArgumentException("Неподдерживаемый символ или переменная в позиции ${position + 1}")
            // Characters are numbered from one, which matches their index in symbols plus one.
            val character = symbols.size + 1
            // The gap before a character is attributed to the preceding character.
            if (symbols.isNotEmpty()) steps += KeyingStep(false, if (wordGap) 7 else 3, character - 1)
            symbols += position until end
            // One-unit gaps go between elements, so the code ".-" yields down 1, up 1, down 3.
            code.forEachIndexed { index, element ->
                if (index > 0) steps += KeyingStep(false, 1, character)
                steps += KeyingStep(true, if (element == '.') 1 else 3, character)
            }
            wordGap = false
            position = end
        }
        return KeyingPlan(message, steps.toList(), symbols.toList(), wpm).also {
            require(it.durationNanos <= 45_000_000_000L) { "Сообщение длится больше 45 секунд" }
        }
    }
}
