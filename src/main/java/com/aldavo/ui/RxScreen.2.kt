package com.aldavo.ui

import android.graphics.Bitmap
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.aldavo.domain.AudioInput
import com.aldavo.domain.FilterBandColor
import kotlin.math.abs
import kotlin.math.roundToInt

// The WaterfallPanel composable draws the spectrum chart, its markers, peak labels and frequency scale.
@Composable
fun WaterfallPanel(ui: ReceiverUi, model: CompanionViewModel, chartHeight: Dp, modifier: Modifier = Modifier) {
    val s = ui.settings
    val frame by model.frame.collectAsStateWithLifecycle()
    val read by model.readout.collectAsStateWithLifecycle()
    val rf by model.rf.collectAsStateWithLifecycle()
    val axis = rf.axis
    val rfMode = s.preferRfAxis && axis != null
    val range = s.range
    // Keying on range drops any drag in progress when the displayed range changes.
    var dragHz by remember(range) { mutableStateOf<Int?>(null) }
    val bandwidth = s.bandwidth
    val autoTone = if (s.autoTone) frame?.toneHz else s.manualTone
    // A drag in progress overrides the automatic or manual tone, so the marker follows the finger.
    val markerHz = dragHz ?: autoTone
    // Without a tone the animation target falls back to range.low, so it always has a value.
    val targetTone = (autoTone ?: range.low).toFloat()
    // Restart the tone animation whenever the displayed range changes.
    val animatedTone by key(range) {
        animateFloatAsState(
            targetValue = targetTone,
            animationSpec = tween(360),
            label = "CW tone",
        )
    }
    val markerX = if (markerHz != null && markerHz in range.frequencies) {
        // Only the automatic tone is animated. The value is clamped because it can still be off
        // the current range while it moves toward the target.
        if (dragHz == null && s.autoTone) animatedTone.coerceIn(range.low.toFloat(), range.high.toFloat())
        else markerHz.toFloat()
    } else null
    val smoothedPeaks = read.peaksHz
    val displayedPeaks by rememberUpdatedState(
        smoothedPeaks.mapNotNull { it?.takeIf { hz -> hz in range.frequencies } }
    )
    val livePeaks by rememberUpdatedState(
        frame?.spectrum?.peaks.orEmpty().filter { it.hz in range.frequencies }
    )
    val filterColor = when (s.filterBandColor) {
        FilterBandColor.Amber -> Design.warning
        FilterBandColor.Lilac -> Color(0xFFEBA5FF)
        FilterBandColor.White -> Design.text
    }
    Panel(modifier, padding = 8.dp, spacing = 4.dp) {
        Between {
            ToneScale(markerHz, range, bandwidth, filterColor)
        }
        if (axis != null) {
            val rfAtMarker = markerHz?.let { axis.toRf(it) }
            Between {
                RfMarker(rfAtMarker, rfMode, model)
            }
        } else if (s.input == AudioInput.Usb) {
            CwText("AF Hz · RF недоступна · ${rf.reason ?: ""}", size = 10, color = Design.muted)
        }
        // Created once at a fixed 640×128. The Canvas stretches it to the chart's size through
        // dstSize.
        val bitmap = remember { Bitmap.createBitmap(640, 128, Bitmap.Config.ARGB_8888) }
        val image = remember(bitmap) { bitmap.asImageBitmap() }
        BoxWithConstraints(Modifier.fillMaxWidth().height(chartHeight).clip(RoundedCornerShape(5.dp))) {
            // Keyed on range and axis so the handler restarts with current values instead of stale
            // ones.
            Canvas(Modifier.fillMaxSize().pointerInput(range, axis) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        val position = event.changes.firstOrNull()?.position ?: continue
                        when (event.type) {
                            PointerEventType.Press, PointerEventType.Move -> {
                                // Linear mapping from x to Hz, clamped to the chart. Example:
                                // range 400–1000, touch at 25% width gives 400 + 600 × 0.25 = 550.
                                val hz = range.low + (range.high - range.low) *
                                    (position.x / size.width).coerceIn(0f, 1f)
                                dragHz = hz.roundToInt()
                            }
                            PointerEventType.Release -> {
                                // Only a release commits the tune, through the RF axis when one
                                // exists. Exit clears the drag without tuning.
                                dragHz?.let { hz ->
                                    if (axis != null) model.tuneRf(axis.toRf(hz), hz)
                                    else model.tuneAudio(hz)
                                }
                                dragHz = null
                            }
                            PointerEventType.Exit -> dragHz = null
                        }
                    }
                }
            }) {
                val width = size.width
                val height = size.height
                drawRect(Design.background)
                model.spectrogram.drawInto(bitmap)
                drawImage(image, dstSize = IntSize(width.toInt(), height.toInt()))
                displayedPeaks.forEachIndexed { i, hz ->
                    val x = ((hz - range.low).toFloat() / (range.high - range.low)) * width
                    // A live peak within 18 Hz counts as the same peak.
                    val snap = livePeaks.firstOrNull { abs(it.hz - hz) <= 18 }
                    val color = if (i == 0) Design.warning else Design.accent
                    // The strongest peak fades as rankDb grows. Example: rankDb 10 gives 86 − 10 =
                    // 76/255, and rankDb is capped at 24, so the value is at least 62/255. The
                    // other peaks use a fixed 58/255.
                    val alpha = (if (i == 0) 86 - (snap?.rankDb ?: 0).coerceAtMost(24) else 58).coerceAtLeast(34) / 255f
                    drawLine(color.copy(alpha = alpha), Offset(x, 0f), Offset(x, height), if (i == 0) 4f else 3f)
                }
                markerX?.let { x ->
                    val xx = ((x - range.low) / (range.high - range.low)) * width
                    // The bandwidth is scaled from Hz to px. Example: 600 px over 400–1000 Hz with
                    // bandwidth 300 gives a band 300 px wide, 150 px each side of the marker.
                    val left = xx - (bandwidth * width / (range.high - range.low)) / 2f
                    val right = xx + (bandwidth * width / (range.high - range.low)) / 2f
                    // At least 2 px wide, so a very narrow filter still shows. The band is
                    // brighter while dragging.
                    drawRect(filterColor.copy(alpha = if (dragHz == null) 0.10f else 0.16f), Offset(left, 0f), Size((right - left).coerceAtLeast(2f), height))
                    drawRect(filterColor.copy(alpha = 0.86f), Offset(left, 0f), Size(3f, height))
                    drawRect(filterColor.copy(alpha = 0.86f), Offset(right, 0f), Size(3f, height))
                    drawLine(filterColor.copy(alpha = 0.96f), Offset(xx, 0f), Offset(xx, height), if (dragHz == null) 3f else 5f)
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().background(Design.nav, RoundedCornerShape(4.dp)).padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            for (i in 0..4) {
                // Five labels at quarter steps using integer division. Example: 400–1000 gives
                // 400, 550, 700, 850 and 1000, and only the last label carries the unit.
                val hz = range.low + (range.high - range.low) * i / 4
                val afLabel = if (i == 4) "$hz Hz" else hz.toString()
                CwText(
                    if (rfMode) liveRfDisplay(axis?.toRf(hz)) else afLabel,
                    size = if (rfMode) 9 else 10,
                    color = Design.secondary,
                )
            }
        }
        QuickDsp(ui, model, markerHz)
    }
}
