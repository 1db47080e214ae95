/*
 * Fixed opaque ARGB colours for the interface theme: dark surface and stroke shades, light text
 * tones, and accent colours for actions and status.
 */
package com.aldavo.ui

import androidx.compose.ui.graphics.Color

object Design {
    val background = Color(0xFF0C1520)
    val card = Color(0xFF172837)
    val cardRaised = Color(0xFF1C3040)
    val control = Color(0xFF243C4D)
    val stroke = Color(0xFF304959)
    val panelStroke = Color(0xFF263E4D)
    val field = Color(0xFF102230)
    val nav = Color(0xFF101C29)
    val text = Color(0xFFF0F6FA)
    val secondary = Color(0xFFA9BECC)
    val muted = Color(0xFF94AFBF)
    val label = Color(0xFF9DBCCC)
    val accent = Color(0xFF71DEE9)
    val action = Color(0xFF168B9B)
    val good = Color(0xFF68DCB8)
    val warning = Color(0xFFECC779)
    val cwWord = Color(0xFFCEB8FA)
    val danger = Color(0xFFEE7472)
    val selected = Color(0xFF234956)
}
