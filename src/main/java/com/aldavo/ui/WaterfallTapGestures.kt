package com.aldavo.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import com.aldavo.domain.SpectrumRange
import com.aldavo.dsp.SpectrumPeak
import kotlin.math.abs
import kotlin.math.roundToInt

/** Тап по водопаду — выстроить тон на пик рядом или ровно в точку касания. */
internal class WaterfallTapGestures(
    private val span: SpectrumRange,
    private val model: CompanionViewModel,
    private val stablePeaks: State<List<Int>>,
    private val livePeaks: State<List<SpectrumPeak>>,
) {
    suspend fun PointerInputScope.detect() {
        // A tap snaps to the nearest stable peak, else the loudest live peak, both within
        // tolerance, else the tapped Hz. Tolerance is 12 dp in Hz, clamped to 12..48: 30 px on a
        // 1000 px, 3000 Hz band gives 90, clamped to 48.
        detectTapGestures(onTap = { pos ->
            val tapHz = hzAt(pos.x, size.width, span)
            val bandHz = span.high - span.low
            val tolHz = (12.dp.toPx() * bandHz / size.width).
                roundToInt().coerceIn(12, 48)
            val snap = stablePeaks.value
                .filter { abs(it - tapHz) <= tolHz }
                .minByOrNull { abs(it - tapHz) }
                ?: livePeaks.value
                    .filter { abs(it.hz - tapHz) <= tolHz }
                    .maxByOrNull { it.db }
                    ?.hz
            model.setTone(snap ?: tapHz)
        })
    }
}
