package com.aldavo.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.aldavo.domain.SpectrumRange

/** Перетаскивание тона по водопаду. */
internal class WaterfallDragGestures(
    private val span: SpectrumRange,
    private val drag: MutableState<Int?>,
    private val model: CompanionViewModel,
) {
    /**
     * drag only holds a preview tone. The model gets one setTone at drag end, and a cancel
     * discards the drag without calling it.
     */
    suspend fun PointerInputScope.detect() {
        // Each move is consumed so parent handlers do not also act on it.
        detectHorizontalDragGestures(
            onDragStart = { off -> drag.value = hzAt(off.x, size.width, span) },
            onDragEnd = {
                drag.value?.let { model.setTone(it) }
                drag.value = null
            },
            onDragCancel = { drag.value = null },
            onHorizontalDrag = { change, _ ->
                change.consume()
                drag.value = hzAt(change.position.x, size.width, span)
            },
        )
    }
}
