package com.aldavo.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.aldavo.domain.InputLevel

// Draws a five-bar input level meter and gives it a spoken description of the level in dBFS.
@Composable
fun LevelMeter(level: InputLevel) {
    Canvas(
        modifier = Modifier
            .size(width = 23.dp, height = 14.dp)
            .semantics {
                contentDescription = level.dbfs?.let { "Уровень входа $it dBFS" } ?: "Уровень входа отсутствует"
            },
    ) {
        // Bar i lights when dbfs exceeds -66 + 14i, so thresholds are -66, -52, -38, -24, -10; a
        // missing level counts as -96 and lights none.
        repeat(5) { i ->
            val lit = (level.dbfs ?: -96) > -66 + i * 14
            // Heights rise 0.25, 0.42, 0.59, 0.76, 0.93 of the canvas.
            val h = size.height * (0.25f + i * 0.17f)
            // Clipping recolors only lit bars.
            drawRoundRect(
                color = if (lit && level.clipped) Design.warning else Design.accent.copy(alpha = if (lit) 1f else 0.22f),
                topLeft = Offset(i * size.width / 5, size.height - h),
                size = Size(size.width / 8, h),
                cornerRadius = CornerRadius(1.dp.toPx()),
            )
        }
    }
}
