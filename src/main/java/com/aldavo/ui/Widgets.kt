/*
 * Provides the building blocks the screens are composed from: text, buttons, panels, fields, a
 * slider, a drop-down choice, a dialog frame, settings rows and line-drawn icons. Most route their
 * text through CwText and their colours through Design and ButtonLook, so restyling happens there.
 * Action is the shared button, which Choice and Subhead wrap; its enabled flag both dims the look
 * and blocks clicks. Fields keep no text of their own: callers hold the value and receive each
 * change.
 */
package com.aldavo.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

// Shared widgets of every screen, drawn in Design's colours.

@Composable
fun CwText(
    text: String,
    size: Int,
    color: Color = Design.text,
    bold: Boolean = false,
    modifier: Modifier = Modifier,
    mono: Boolean = false,
    align: TextAlign? = null,
) {
    // Unset weight and family are passed as null, so Text keeps its default style for them.
    Text(
        text,
        modifier,
        color = color,
        fontSize = size.sp,
        fontWeight = if (bold) FontWeight.Bold else null,
        fontFamily = if (mono) FontFamily.Monospace else null,
        textAlign = align,
    )
}

@Composable
internal fun Action(
    text: String,
    modifier: Modifier = Modifier,
    look: ButtonLook = ButtonLook.Primary,
    enabled: Boolean = true,
    fontSize: Int = 13,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(7.dp)
    // Dimming multiplies each colour's own alpha, so a fill already at .2 drops to .09 rather than
    // jumping to .45.
    val alpha = if (enabled) 1f else .45f
    // Clip comes before background and clickable, so the fill and ripple follow the rounded
    // corners. Padding comes last, so the padded area is part of the touch target. The 44 and 34
    // dp heights are minimums, so longer text can grow the button.
    Box(
        modifier
            .heightIn(min = if (compact) 34.dp else 44.dp)
            .clip(shape)
            .background(look.fill.copy(alpha = look.fill.alpha * alpha))
            .border(1.dp, look.border.copy(alpha = look.border.alpha * alpha), shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = if (compact) 8.dp else 14.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        CwText(text, fontSize, look.ink.copy(alpha = alpha), bold = true, align = TextAlign.Center)
    }
}

@Composable
fun Panel(
    modifier: Modifier = Modifier,
    padding: Dp = 12.dp,
    spacing: Dp = 8.dp,
    background: Color = Design.card,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    // The caller's modifier is applied first; the panel then always fills the width and pads its
    // content inside the stroke.
    Column(
        modifier.fillMaxWidth().background(background, shape).border(1.dp, Design.panelStroke, shape).padding(padding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}

// A full-width row with its children pushed to both ends.
@Composable
fun Between(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
fun Label(text: String) = CwText(text, 11, Design.label, bold = true)

@Composable
fun Notice(text: String) = CwText(
    text,
    12,
    Design.warning,
    modifier = Modifier.fillMaxWidth().background(Design.warning.copy(alpha = .1f), RoundedCornerShape(8.dp)).padding(10.dp),
)

@Composable
fun Pill(text: String) = CwText(
    text,
    11,
    Design.secondary,
    modifier = Modifier.background(Design.control, RoundedCornerShape(50)).padding(horizontal = 9.dp, vertical = 3.dp),
)

@Composable
fun Badge(text: String, color: Color) = CwText(
    text,
    10,
    color,
    bold = true,
    modifier = Modifier.border(1.dp, color.copy(alpha = .6f), RoundedCornerShape(5.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
)

@Composable
fun Stat(label: String, value: String, modifier: Modifier = Modifier, color: Color = Design.text) {
    Column(modifier.background(Design.field, RoundedCornerShape(8.dp)).padding(8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        CwText(label, 10, Design.muted)
        CwText(value, 13, color, bold = true)
    }
}

// The scrolling column every page is laid out in.
@Composable
fun PageColumn(content: @Composable ColumnScope.() -> Unit) {
    // Padding sits inside the scroll, so it scrolls with the content; children are measured with
    // unbounded height, so a nested vertically scrolling child needs a bounded height.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

@Composable
fun Subhead(title: String, back: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Action("←", look = ButtonLook.Text, fontSize = 18, compact = true, onClick = back)
        CwText(title, 17, bold = true)
    }
}

@Composable
fun SectionHeader(text: String) = CwText(text, 13, bold = true)

// A titled drop-down: an Action opening a DropdownMenu of the options.
@Composable
fun <T> Choice(
    title: String?,
    value: T,
    options: List<T>,
    label: (T) -> String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    compact: Boolean = false,
    onSelect: (T) -> Unit,
) {
    // Menu state is remembered, not saved, so an open menu closes when the activity is recreated.
    var expanded by remember { mutableStateOf(false) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        title?.let { Label(it) }
        Box(contentAlignment = Alignment.TopStart) {
            // Arguments are positional: modifier, look, enabled, font size and compact; compact
            // choices use 11 sp, others 13.
            Action(label(value) + " ▾", Modifier.fillMaxWidth(), ButtonLook.Control, enabled, if (compact) 11 else 13, compact) { expanded = true }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }, containerColor = Design.cardRaised) {
                // Each item closes the menu before calling onSelect, and picking the current value
                // still calls onSelect.
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { ChoiceOptionContent(label, option, value) },
                        onClick = {
                            expanded = false
                            onSelect(option)
                        },
                    )
                }
            }
        }
    }
}

@Composable
fun DialogPanel(title: String, close: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Back and outside taps call close, so close must clear whatever flag shows the dialog.
    Dialog(onDismissRequest = close) {
        // The scroll sits before the padding, so a dialog taller than the screen scrolls along
        // with its padding.
        Column(
            Modifier.fillMaxWidth().background(Design.card, RoundedCornerShape(12.dp)).border(1.dp, Design.panelStroke, RoundedCornerShape(12.dp))
                .verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) { DialogPanelContent(title, content) }
    }
}

/**
 * Shared by both field kinds; multiline fields start at 96 dp, single-line ones at 44.
 */
private fun Modifier.field(multiline: Boolean) = fillMaxWidth()
    .heightIn(min = if (multiline) 96.dp else 44.dp)
    .background(Design.field, RoundedCornerShape(8.dp))
    .border(1.dp, Design.stroke, RoundedCornerShape(8.dp))
    .padding(horizontal = 10.dp, vertical = 11.dp)

/**
 * Built once at file level and shared by every field.
 */
private val fieldText = TextStyle(color = Design.text, fontSize = 14.sp)

@Composable
fun CwField(
    label: String = "",
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    keyboard: KeyboardOptions = KeyboardOptions.Default,
    multiline: Boolean = false,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (label.isNotEmpty()) Label(label)
        // The field is controlled: it shows value as given, so whatever the caller's onValueChange
        // stores, such as uppercased or capped text, appears at once, and a caller that ignores
        // the change leaves the text as it was.
        BasicTextField(
            value,
            onValueChange,
            Modifier.field(multiline),
            textStyle = fieldText,
            keyboardOptions = keyboard,
            singleLine = !multiline,
            cursorBrush = SolidColor(Design.accent),
            decorationBox = { inner ->
                Box {
                    // The placeholder is drawn under the input in the same Box, only while the
                    // value is empty and a placeholder is given.
                    if (value.isEmpty() && placeholder != null) CwText(placeholder, 14, Design.muted)
                    inner()
                }
            },
        )
    }
}

@Composable
fun CwMultilineField(label: String, value: TextFieldValue, onChange: (TextFieldValue) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Label(label)
        // Takes a TextFieldValue so the caller keeps the cursor and selection; with no singleLine
        // flag the field keeps the default and wraps over several lines.
        BasicTextField(value, onChange, Modifier.field(true), textStyle = fieldText, cursorBrush = SolidColor(Design.accent))
    }
}

@Composable
fun IntSlider(title: String, value: Int, range: IntRange, suffix: String, onChange: (Int) -> Unit) {
    Column {
        Between {
            Label(title)
            CwText("$value$suffix", 12, Design.accent, bold = true)
        }
        // The slider works in floats over the range's ends; each move is rounded, so 12.6 reports
        // 13, and the same integer can be reported several times while dragging.
        Slider(
            value.toFloat(),
            { onChange(it.roundToInt()) },
            valueRange = range.first.toFloat()..range.last.toFloat(),
            colors = SliderDefaults.colors(thumbColor = Design.accent, activeTrackColor = Design.action, inactiveTrackColor = Design.control),
        )
    }
}

@Composable
fun SettingRow(icon: String, title: String, subtitle: String, onClick: () -> Unit) {
    // The whole row is the click target, at least 56 dp tall; the text column takes the width left
    // between icon and chevron.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(role = Role.Button, onClick = onClick).padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LineIcon(icon, Design.accent)
        Column(Modifier.weight(1f)) {
            CwText(title, 14, bold = true)
            CwText(subtitle, 11, Design.muted)
        }
        CwText("›", 18, Design.muted)
    }
}

@Composable
fun IconAction(icon: String, description: String, onClick: () -> Unit) {
    // The icon is only drawn, so the description is attached as semantics for accessibility
    // services.
    Box(
        Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)).background(Design.control)
            .clickable(role = Role.Button, onClick = onClick).semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) { LineIcon(icon, Design.accent) }
}

// The named icons as plain line shapes on a 24-unit grid.
@Composable
fun LineIcon(name: String, color: Color) {
    // Shapes are given on a 24-unit grid and u converts units to pixels, so (12, 12) is always the
    // centre and the stroke stays 1.8 units thick at any size.
    Canvas(Modifier.size(22.dp)) {
        val u = size.width / 24f
        val line = Stroke(1.8f * u, cap = StrokeCap.Round)
        fun p(x: Float, y: Float) = Offset(x * u, y * u)
        // Lines take the stroke's width and a round cap, matching the rings and boxes drawn with
        // the same Stroke.
        fun seg(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(color, p(x1, y1), p(x2, y2), line.width, StrokeCap.Round)
        fun ring(x: Float, y: Float, r: Float) = drawCircle(color, r * u, p(x, y), style = line)
        fun box(x: Float, y: Float, w: Float, h: Float) = drawRect(color, p(x, y), Size(w * u, h * u), style = line)
        when (name) {
            "radio" -> { box(3f, 9f, 18f, 11f); seg(6f, 9f, 17f, 3f); ring(15f, 14.5f, 2.5f); seg(6f, 13f, 10f, 13f); seg(6f, 16f, 10f, 16f) }
            "chat" -> { box(3f, 4f, 18f, 12f); seg(7f, 16f, 7f, 21f); seg(7f, 21f, 12f, 16f) }
            "history" -> { ring(12f, 12f, 9f); seg(12f, 12f, 12f, 7f); seg(12f, 12f, 16f, 14f) }
            "settings" -> {
                ring(12f, 12f, 3.5f)
                // Eight spokes at 45° steps run from radius 6 to 9 around the centre; i = 2 gives
                // a = π/2 and the spoke from (12, 18) to (12, 21).
                repeat(8) { i ->
                    val a = i * Math.PI / 4
                    seg(12f + 6f * cos(a).toFloat(), 12f + 6f * sin(a).toFloat(), 12f + 9f * cos(a).toFloat(), 12f + 9f * sin(a).toFloat())
                }
            }
            "cable" -> { seg(9f, 2f, 9f, 6f); seg(15f, 2f, 15f, 6f); box(6f, 6f, 12f, 7f); seg(12f, 13f, 12f, 17f); seg(12f, 17f, 7f, 22f) }
            "sliders" -> { seg(3f, 6f, 21f, 6f); seg(3f, 12f, 21f, 12f); seg(3f, 18f, 21f, 18f); ring(8f, 6f, 2f); ring(16f, 12f, 2f); ring(10f, 18f, 2f) }
            "mic" -> { box(9f, 3f, 6f, 11f); drawArc(color, 0f, 180f, false, p(5f, 7f), Size(14f * u, 12f * u), style = line); seg(12f, 19f, 12f, 22f); seg(8f, 22f, 16f, 22f) }
            "edit" -> { seg(4f, 20f, 17f, 7f); seg(17f, 7f, 20f, 4f); seg(4f, 20f, 4f, 16f); seg(4f, 20f, 8f, 20f); seg(15f, 5f, 19f, 9f) }
            "folder" -> drawPath(Path().apply {
                // One closed path: the top edge runs at y 6 from x 3 to 9 and steps down to y 8 at
                // x 11. The body then runs to x 21 and down to y 19, and close() returns to the
                // start.
                moveTo(3f * u, 6f * u); lineTo(9f * u, 6f * u); lineTo(11f * u, 8f * u); lineTo(21f * u, 8f * u)
                lineTo(21f * u, 19f * u); lineTo(3f * u, 19f * u); close()
            }, color, style = line)
            "wave" -> drawPath(Path().apply {
                moveTo(2f * u, 12f * u)
                // Samples a sine at each integer x from 3 to 22 around the midline y 12, with
                // amplitude 6 and a period of 10 units; x = 7 is back on y 12, and since canvas y
                // grows downward the first half-wave rises.
                for (x in 3..22) lineTo(x * u, (12f - 6f * sin((x - 2) * Math.PI / 5).toFloat()) * u)
            }, color, style = line)
            "info" -> { ring(12f, 12f, 9f); seg(12f, 11f, 12f, 17f); drawCircle(color, 1.2f * u, p(12f, 7.5f)) }
            "search" -> { ring(10f, 10f, 6f); seg(14.5f, 14.5f, 20f, 20f) }
            else -> ring(12f, 12f, 8f)
        }
    }
}
