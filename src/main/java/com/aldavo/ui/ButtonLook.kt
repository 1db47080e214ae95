/*
 * Gives each button style a fixed fill, border and ink colour; Text draws no fill or border, and
 * Primary and Control reuse shared Design colours.
 */
package com.aldavo.ui

import androidx.compose.ui.graphics.Color

internal enum class ButtonLook(val fill: Color, val border: Color, val ink: Color) {
    Primary(Design.action, Design.action, Design.text),
    Secondary(Color(0xff294656), Color(0xff406577), Color(0xffd5e8f0)),
    Control(Design.control, Color(0xff3d5a6b), Color(0xffcadde6)),
    Selected(Color(0xff1b6d7c), Color(0xff3aabba), Color(0xffe9fefe)),
    Text(Color.Transparent, Color.Transparent, Design.accent),
    Stop(Color(0xff402b35), Color(0xffb56c6e), Color(0xffffbbb6)),
}
