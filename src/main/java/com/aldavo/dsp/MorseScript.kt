/*
 * Lists the two decoding scripts, each tagged with a two-letter short name.
 */
package com.aldavo.dsp

enum class MorseScript(val shortName: String) {
    Latin("EN"),
    Cyrillic("RU")
}
