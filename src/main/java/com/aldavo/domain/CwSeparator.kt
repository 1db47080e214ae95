/*
 * Three separators, each pairing a title with a text value, and the two non-space texts are padded
 * with a space on each side.
 */
package com.aldavo.domain

enum class CwSeparator(val title: String, val text: String) {
    Space("Пробел", " "),
    Break("<BT>", " <BT> "),
    Equals("=", " = ")
}
