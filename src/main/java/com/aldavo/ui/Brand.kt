/*
 * Draws a product mark in two forms: a compact row with an icon and two lines of text, and a
 * full-screen intro that plays once and then calls back. The intro stacks a static image under a
 * mask image drawn in an offscreen layer. One Animatable drives both a gradient sweep and a glint
 * that travels a figure-eight path. The callback fires only after that animation reaches its end.
 */
package com.aldavo.ui

import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldavo.R
import kotlin.math.PI
import kotlin.math.sin

/**
 * Lays out the icon and the two text lines side by side, with the text column centred vertically
 * against the 36dp icon.
 */
@Composable
fun ProductBrand() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Image(
            painter = painterResource(R.drawable.r8_cw),
            contentDescription = null,
            modifier = Modifier.size(36.dp),
        )
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = "R8 CW",
                color = Color(0xFFE8E1FF),
                fontWeight = FontWeight.Black,
                fontSize = 17.sp,
                fontStyle = FontStyle.Italic,
                letterSpacing = 1.sp,
                lineHeight = 19.sp,
            )
            Text(
                text = "by N0CALL",
                color = Design.secondary,
                fontSize = 10.sp,
                lineHeight = 13.sp,
            )
        }
    }
}

@Composable
fun BrandIntro(onFinished: () -> Unit) {
    // Runs from 0 to 1 and is read only in the draw phase below, so each frame redraws the mask
    // without recomposing.
    val progress = remember { Animatable(0f) }
    // LaunchedEffect(Unit) starts only once, so this keeps it calling the newest callback if the
    // caller later passes a different lambda.
    val finished by rememberUpdatedState(onFinished)
    LaunchedEffect(Unit) {
        // Suspends for 1400 ms; if the composable leaves composition first, the coroutine is
        // cancelled and the callback is never called.
        progress.animateTo(1f, tween(durationMillis = 1400, easing = LinearEasing))
        finished()
    }
    // The mark is 288dp on API 31 (S) and later and 192dp below that; the overlay uses the same
    // size so both images cover the same area.
    val markSize = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) 288.dp else 192.dp
    Box(Modifier.fillMaxSize().background(Color(0xFF0B1B33)), contentAlignment = Alignment.Center) {
        Image(painter = painterResource(R.drawable.r8_splash), contentDescription = "R8 CW", modifier = Modifier.size(markSize))
        // Animates a gradient finish and a glint moving along the figure-eight track, clipped to the mask.
        Image(
            painter = painterResource(R.drawable.r8_eight_mask),
            contentDescription = null,
            modifier = Modifier.size(markSize).graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }.drawWithCache {
                // Path coordinates are in a 384-unit-wide design space, so at a 288dp width one
                // unit is 0.75dp.
                val unit = size.width / 384f
                // All four cubics end at (224,185): the first two trace the upper loop and the
                // last two the lower one, so the path starts and ends at the crossing point.
                val loop = Path().apply {
                    moveTo(224f * unit, 185f * unit)
                    cubicTo(183f * unit, 178f * unit, 211f * unit, 147f * unit, 240f * unit, 158f * unit)
                    cubicTo(267f * unit, 169f * unit, 245f * unit, 182f * unit, 224f * unit, 185f * unit)
                    cubicTo(195f * unit, 186f * unit, 177f * unit, 211f * unit, 210f * unit, 216f * unit)
                    cubicTo(245f * unit, 223f * unit, 272f * unit, 192f * unit, 224f * unit, 185f * unit)
                }
                // Built only when the size changes, so the path length is not re-measured on every
                // frame.
                val measure = PathMeasure().apply { setPath(loop, false) }
                // Content is drawn first so the SrcAtop rects paint only where the mask has alpha;
                // the offscreen layer keeps that blend from reaching the splash image underneath.
                onDrawWithContent {
                    drawContent()
                    val phase = progress.value
                    // At phase 0 this gives 0, and at 0.5 it gives 1.7, clamped to 1. It stays at
                    // 1 from about phase 0.2 to 0.8, leaving roughly 280 ms of fade at each end.
                    val intensity = (sin(phase * PI) * 1.7).toFloat().coerceIn(0f, 1f)
                    // The start point slides from x=144 to x=244 units as phase runs from 0 to 1,
                    // while the end point stays 81 units right and 40 units lower.
                    val sweep = 144f * unit + phase * 100f * unit
                    drawRect(Brush.linearGradient(
                        0.00f to Color(0xFF473297),
                        0.28f to Color(0xFF9775FF),
                        0.49f to Color(0xFF515CCB),
                        0.69f to Color(0xFF11BBD5),
                        0.86f to Color(0xFF86FFF1),
                        1.00f to Color(0xFF488DBB),
                        start = Offset(sweep, 161f * unit),
                        end = Offset(sweep + 81f * unit, 201f * unit),
                    ), alpha = intensity, blendMode = BlendMode.SrcAtop)
                    // The glint is placed at the same fraction of arc length as phase, so at phase
                    // 0 and 1 it sits on the crossing point.
                    val head = measure.getPosition(phase * measure.length)
                    drawRect(Brush.radialGradient(
                        0.00f to Color.White,
                        0.14f to Color.White,
                        0.36f to Color(0xCEE7FFFF),
                        0.72f to Color(0x5898EFFF),
                        1.00f to Color.Transparent,
                        center = head,
                        radius = 15f * unit,
                    ), alpha = intensity, blendMode = BlendMode.SrcAtop)
                }
            },
        )
    }

}
