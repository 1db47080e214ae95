package com.aldavo.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.aldavo.domain.DecoderSettings
import com.aldavo.domain.SpectrumRange
import com.aldavo.dsp.DecoderFrame
import com.aldavo.dsp.SpectrumPeak
import com.aldavo.rig.RfAxis
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

private class WaterfallPanelContent(
    private val tone: Int?,
    private val settings: DecoderSettings,
    private val span: SpectrumRange,
    private val model: CompanionViewModel,
    private val stablePeaks: State<List<Int>>,
    private val livePeaks: State<List<SpectrumPeak>>,
    private val drag: MutableState<Int?>,
    private val bitmap: Bitmap,
    private val axis: RfAxis,
    private val image: ImageBitmap,
    private val frame: State<DecoderFrame?>,
    private val markerHz: Float?,
    private val bandwidth: Int,
    private val filterColor: Color,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // This width is in dp for the label offset, unlike the pixel size used inside the Canvas.
        val chartWidth = scope.maxWidth
        Canvas(
            Modifier
                .fillMaxSize()
                .semantics {
                    contentDescription = "Спектр и водопад, настройка CW-тона в герцах"
                    // The tone is clamped into the span for the accessibility range. A null tone
                    // falls back to the manual tone.
                    progressBarRangeInfo = ProgressBarRangeInfo(
                        (tone ?: settings.manualTone).coerceIn(span.low, span.high).toFloat(),
                        span.low.toFloat()..span.high.toFloat(),
                    )
                    // The requested value is rounded to whole hertz. Returning true reports the
                    // action as handled.
                    setProgress { target -> model.tone = target.roundToInt(); true }
                }
                .pointerInput(span) {
                    detectTapGestures { position ->
                        val progress = (position.x / size.width).coerceIn(0f, 1f)
                        // A tap changes the tone only when freshestToneHit returns a value for the
                        // tapped frequency. Otherwise the tone is left unchanged.
                        stablePeaks.value.freshestToneHit(span.low + progress * (span.high - span.low))?.let { tap -> model.tone = tap }
                    }
                }
                .pointerInput(span) {
                    // Stays false until a single drag delta reaches 24 px, so a short, slow drag
                    // ends as a tap-like set at the start position in onDragEnd. Once true, it
                    // stays true until the next drag start.
                    var dragging = false
                    detectHorizontalDragGestures(
                        onDragStart = { start ->
                            drag.value = start.x.toInt()
                            dragging = false
                        },
                        onHorizontalDrag = { change, dx ->
                            val dragStartX = drag.value ?: return@detectHorizontalDragGestures
                            val releaseX = dragStartX + dx
                            if (dragging || abs(dx) >= 24f) {
                                dragging = true
                                change.consume()
                                // Maps x linearly onto the span, clamped to its edges. For
                                // example, with span 300..900 Hz and width 600 px, x = 150 gives
                                // 300 + 0.25 * 600 = 450 Hz.
                                model.tone = (span.low + (releaseX / size.width).coerceIn(0f, 1f) * (span.high - span.low)).roundToInt()
                            }
                        },
                        onDragEnd = { if (!dragging) drag.value?.let { x -> model.tone = (span.low + (x.toFloat() / size.width) * (span.high - span.low)).roundToInt() }; drag.value = null },
                        onDragCancel = { drag.value = null },
                    )
                },
        ) {
            // Upper 34% shows the spectrum trace, the rest the waterfall bitmap.
            val specHeight = (size.height * .34f).toInt()
            drawRect(Brush.verticalGradient(listOf(Color(0xFF142636), Color(0xFF0B141F)), endY = specHeight.toFloat()), size = Size(size.width, specHeight.toFloat()))
            // The result also decides whether the spectrum trace is drawn further down. When
            // nothing was copied, the waterfall area gets a plain fill and no trace.
            val drew = model.waterfall.copyInto(bitmap, axis)
            if (drew) {
                // FilterQuality.None keeps the waterfall rows and bins sharp when the bitmap is
                // scaled.
                drawImage(
                    image,
                    dstOffset = IntOffset(0, specHeight),
                    dstSize = IntSize(size.width.toInt(), size.height.toInt() - specHeight),
                    filterQuality = FilterQuality.None,
                )
            } else {
                drawRect(Color(0xFF080E17), topLeft = Offset(0f, specHeight.toFloat()), size = Size(size.width, size.height - specHeight))
            }
            val grid = Color(0xFF80AAC5)
            // 15 lines split the width into 16 columns. Every fourth one is brighter and continues
            // into the waterfall.
            repeat(15) { index ->
                val x = size.width * (index + 1) / 16f
                val major = (index + 1) % 4 == 0
                drawLine(grid.copy(alpha = if (major) .3f else .12f), Offset(x, 0f), Offset(x, specHeight.toFloat()), 1f)
                if (major) drawLine(grid.copy(alpha = .13f), Offset(x, specHeight.toFloat()), Offset(x, size.height), 1f)
            }
            repeat(3) { index ->
                val y = specHeight * (index + 1) / 4f
                drawLine(grid.copy(alpha = .19f), Offset(0f, y), Offset(size.width, y), 1f)
            }
            drawLine(Design.stroke, Offset(0f, specHeight.toFloat()), Offset(size.width, specHeight.toFloat()))
            frame.value?.takeIf { drew }?.let { latest ->
                val spectrum = latest.spectrum
                // The baseline sits 8 dB under the measured floor but never below -105 dB. For
                // example, -90 gives -98, and -100 gives -105.
                val floor = (spectrum.floorDb - 8f).coerceAtLeast(-105f)
                // The first peak inside the span sets the top of the scale. With no such peak, the
                // floor is used.
                val signal = spectrum.peaks.firstOrNull { it.hz in span.frequencies }?.db ?: floor
                // The vertical scale is at least 48 dB. For example, a signal of -60 over a floor
                // of -98 gives 38 + 8 = 46, which is raised to 48.
                val range = max(48f, signal - floor + 8f)
                val path = Path()
                // Keeping at least 2 samples keeps samples - 1 nonzero. Capping at 640 limits the
                // path length on wide screens.
                val samples = size.width.toInt().coerceIn(2, 640)
                repeat(samples) { index ->
                    val progress = index / (samples - 1f)
                    val hz = span.low + (span.high - span.low) * progress
                    val value = spectrumDbAt(spectrum.db, spectrum.binHz, hz)
                    // A value at the floor lands 1 dp above the split line. The full range spans
                    // specHeight minus 4 dp.
                    val y = specHeight - 1.dp.toPx() - ((value - floor) / range).coerceIn(0f, 1f) * (specHeight - 4.dp.toPx())
                    if (index == 0) path.moveTo(0f, y) else path.lineTo(size.width * progress, y)
                }
                drawPath(path, Design.accent, style = Stroke(1.dp.toPx()))
            }
            markerHz?.let { hz ->
                val x = ((hz - span.low) / (span.high - span.low)) * size.width
                // Half the filter width in pixels. For example, 200 Hz over a 600 Hz span on 600
                // px gives 100 px.
                val half = bandwidth / 2f / (span.high - span.low) * size.width
                // The filter band is clipped to the chart edges when the marker is near them.
                val selectedLeft = (x - half).coerceAtLeast(0f)
                val selectedRight = (x + half).coerceAtMost(size.width)
                drawRect(filterColor.copy(alpha = .08f), Offset(selectedLeft, 0f), Size(selectedRight - selectedLeft, specHeight.toFloat()))
                drawLine(filterColor, Offset(selectedLeft, specHeight.toFloat()), Offset(selectedRight, specHeight.toFloat()), 1.dp.toPx())
                drawLine(filterColor.copy(alpha = .48f), Offset(selectedLeft, specHeight.toFloat()), Offset(selectedLeft, size.height), 1f)
                drawLine(filterColor.copy(alpha = .48f), Offset(selectedRight, specHeight.toFloat()), Offset(selectedRight, size.height), 1f)
                drawLine(filterColor.copy(alpha = .85f), Offset(x, 0f), Offset(x, specHeight.toFloat()), 1f)
            }
        }
        tone?.let { current ->
            markerHz?.let { hz ->
                val center = (((hz - span.low) / (span.high - span.low)) * chartWidth)
                // The 68 dp label is centred on the marker but kept inside the chart. When the
                // chart is narrower than 68 dp, the label starts at 0.
                val markerLeft = (center - 34.dp).coerceIn(0.dp, (chartWidth - 68.dp).coerceAtLeast(0.dp))
                CwText(
                    "$current Hz",
                    10,
                    Color(0xFFC5F9F8),
                    false,
                    Modifier
                        .offset(markerLeft, 3.dp)
                        .width(68.dp)
                        .background(Design.selected)
                        .padding(vertical = 3.dp),
                    align = TextAlign.Center,
                )
            }
        }
    }
}
