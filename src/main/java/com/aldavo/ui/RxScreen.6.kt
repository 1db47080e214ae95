package com.aldavo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lays out the DSP and AI decodes of an excerpt side by side.
@Composable
private fun ComparisonExcerpt(excerpt: RxDecoderTexts, words: Set<String>) {
    Row(
        modifier = Modifier.fillMaxWidth().testTag("rx-inline-comparison"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Equal weights give both decodes half the row each, whatever their lengths.
        ComparisonColumn("DSP", excerpt.dsp, words, Design.accent, Modifier.weight(1f))
        ComparisonColumn("AI", excerpt.ai, words, Design.warning, Modifier.weight(1f))
    }
}

// One labelled, single-line, horizontally scrollable column with the watched words highlighted.
@Composable
private fun ComparisonColumn(
    label: String,
    text: String,
    words: Set<String>,
    tone: Color,
    modifier: Modifier,
) {
    val scroll = rememberScrollState()
    // The annotated string is rebuilt only when the text or the watched words change, not on every
    // recomposition.
    val formatted = remember(text, words) {
        buildAnnotatedString {
            // Blank or whitespace-only decodes show a dash instead of an empty strip, and nothing
            // is highlighted.
            if (text.isBlank()) {
                append("—")
            } else {
                // Newlines become spaces so the decode stays on one scrollable line under maxLines
                // = 1. The replacement keeps the length unchanged, so highlight offsets found in
                // normalized line up with the appended text.
                val normalized = text.replace('\n', ' ')
                append(normalized)
                highlightCwWords(normalized, words)
            }
        }
    }
    // Jump back to the start whenever the text changes.
    LaunchedEffect(text) { scroll.scrollTo(0) }
    Column(
        modifier = modifier
            .background(Design.field, RoundedCornerShape(6.dp))
            .padding(horizontal = 7.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        CwText(label, 10, tone, true)
        Text(
            formatted,
            color = tone,
            fontSize = 11.sp,
            lineHeight = 15.sp,
            maxLines = 1,
            modifier = Modifier.horizontalScroll(scroll),
        )
    }
}
