package com.aldavo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Labelled, auto-scrolling transcript panel with an optional status line.
@Composable
private fun SplitTranscript(
    label: String,
    text: AnnotatedString,
    waiting: String,
    color: Color,
    paused: Boolean,
    modifier: Modifier,
    status: String? = null,
) {
    val scroll = rememberScrollState()
    // The height is given in sp so the panel scales with the user's font size; 116sp holds about
    // six 18sp lines.
    val panelHeight = with(LocalDensity.current) { 116.sp.toDp() }
    // Keep the newest text in view unless scrolling is paused.
    LaunchedEffect(text, paused, scroll.maxValue) {
        // ScrollState reports Int.MAX_VALUE as maxValue until content is measured, so scrolling
        // waits for real layout. Keying on maxValue re-runs this once grown text is measured.
        if (!paused && scroll.maxValue < Int.MAX_VALUE) {
            scroll.scrollTo(scroll.maxValue)
        }
    }
    Column(
        modifier = modifier
            .background(Design.Field, RoundedCornerShape(6.dp))
            .padding(7.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        CwText(label, 11, color, true)
        // The test tag includes the label so each panel can be found on its own.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(panelHeight)
                .testTag("rx-split-$label")
                .verticalScroll(scroll),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                status?.let {
                    CwText(it, 11, Design.Muted)
                }
                // The waiting placeholder appears only when both text and status are absent.
                if (text.isNotBlank()) {
                    Text(text, color = color, fontSize = 12.sp, lineHeight = 18.sp)
                } else if (status == null) {
                    CwText(waiting, 11, Design.Muted)
                }
            }
        }
    }
}
