/*
 * Maps text to Morse code strings and back; the Cyrillic table is the Latin table with overrides,
 * and decode returns null for unknown codes.
 */
package com.aldavo.dsp

object MorseAlphabet {
    private const val LATIN = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private const val CYRILLIC_EQUIVALENTS = "АБЦДЕФГХИЙКЛМНОПЩРСТУЖВЬЫЗ"
    private val letters = LATIN + "0123456789?/.,=+-"
    /**
     * Gives 43 codes aligned with letters by index, e.g. '0' pairs with "-----".
     */
    private val codes = (
        ".- -... -.-. -.. . ..-. --. .... .. .--- -.- .-.. -- -. --- " +
            ".--. --.- .-. ... - ..- ...- .-- -..- -.-- --.. " +
            "----- .---- ..--- ...-- ....- ..... -.... --... ---.. ----. " +
            "..--.. -..-. .-.-.- --..-- -...- .-.-. -....-"
    ).split(' ')

    val encode: Map<String, String> =
        letters.map(Char::toString).zip(codes).toMap() + mapOf(
            "<AR>" to ".-.-.",
            "<BT>" to "-...-",
            "<SK>" to "...-.-",
            "<KN>" to "-.--."
        )

    /**
     * AR and BT aren't added here, so ".-.-." decodes to "+" and "-...-" decodes to "=".
     */
    val decode: Map<String, String> =
        letters.map(Char::toString).zip(codes).associate { (text, code) -> code to text } +
            mapOf("...-.-" to "<SK>", "-.--." to "<KN>")

    fun decode(code: String, script: MorseScript): String? = when (script) {
        MorseScript.Latin -> decode[code]
        MorseScript.Cyrillic -> cyrillic[code]
    }

    /**
     * Pairs letters by index, e.g. 'Ц' gives 'C'; any character not in the table comes back
     * unchanged.
     */
    internal fun latinEquivalent(letter: Char): Char =
        latinEquivalents[letter] ?: letter

    private val latinEquivalents =
        CYRILLIC_EQUIVALENTS.zip(LATIN).toMap()

    /**
     * Must be declared after decode and encode, which it reads during init; later entries win, so
     * ".-.-.-" gives "," here but "." in Latin.
     */
    private val cyrillic = decode + LATIN
        .zip("АБЦДЕФГХИЙКЛМНОПЩРСТУЖВЬЫЗ")
        .associate { (latin, cyrillic) -> encode.getValue(latin.toString()) to cyrillic.toString() } +
        mapOf(
            "---." to "Ч", "----" to "Ш", "--.--" to "Ъ", "..-.." to "Э",
            "..--" to "Ю", ".-.-" to "Я", "......" to ".", ".-.-.-" to ",",
            "--..--" to "!", "-.-.-." to ";", "---..." to ":"
        )
}
