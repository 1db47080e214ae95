/*
 * Renders a spectrum/waterfall heading and a line giving the tone and bandwidth, with only the
 * bandwidth segment tinted in the filter color.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.sp
import com.aldavo.domain.SpectrumRange

@Composable
internal fun RowScope.WaterfallBandwidthLabel(
    tone: Int?,
    span: SpectrumRange,
    bandwidth: Int,
    filterColor: Color,
) {
    Label("Спектр / водопад")
    // A null tone shows a dash, and a tone outside span.frequencies still shows its value with an
    // out-of-scale suffix.
    val toneLabel = when {
        tone == null -> "— Hz"
        tone in span.frequencies -> "$tone Hz"
        else -> "$tone Hz · вне шкалы"
    }
    val bandwidthLabel = buildAnnotatedString {
        append("$toneLabel · ")
        // Marks where the bandwidth text begins, so the style covers only that segment; after "440
        // Hz · " this is 9.
        val start = length
        append("BW $bandwidth Hz")
        addStyle(SpanStyle(color = filterColor), start, length)
    }
    // The accent color applies to the tone text, and the span style overrides it for the
    // bandwidth.
    Text(
        bandwidthLabel,
        color = Design.accent,
        fontSize = 10.sp,
        letterSpacing = 0.sp,
        lineHeight = 13.sp,
    )
}
