/*
 * Pieces of a CW message: single characters, prosigns held as strings, and word gaps.
 */
package com.aldavo.integration.radio

sealed interface CwElement {
    data class Character(val value: Char) : CwElement
    data class Prosign(val value: String) : CwElement
    data object WordGap : CwElement
}
