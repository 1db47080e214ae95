package com.aldavo.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.aldavo.domain.CwVocabulary
import com.aldavo.dsp.Callsigns
import com.aldavo.dsp.MorseScript
import java.util.Locale

/**
 * Appends decoded CW text, highlights known words, turns received callsigns that
 * are among [candidates] into clickable links and marks undecodable characters.
 */
private fun AnnotatedString.Builder.appendCwTranscript(
    text: String,
    candidates: List<String>,
    words: Set<String>,
    editStation: (String) -> Unit,
) {
    append(text)
    highlightCwWords(text, words)
    Callsigns.matches(text).forEach { match ->
        val station = Callsigns.fromReceived(match.value)
        // Only a received callsign that fromReceived accepts and that is also in candidates
        // becomes a link. Anything else stays plain text.
        if (station != null && station in candidates) {
            // A callsign that is also a known CW word keeps the word colour, so the link and the
            // word highlight match.
            val color = if (match.value.uppercase(Locale.ROOT) in words) Design.cwWord else Design.accent
            // IntRange.last is inclusive and link ends are exclusive, so a match at 3..7 covers 3
            // until 8.
            addLink(
                LinkAnnotation.Clickable(
                    station,
                    TextLinkStyles(style = SpanStyle(color = color, fontWeight = FontWeight.Bold)),
                ) { editStation(station) },
                match.range.first,
                match.range.last + 1,
            )
        }
    }
    // U+FFFD marks a character the decoder could not resolve.
    text.forEachIndexed { index, c ->
        if (c == '\ufffd') {
            addStyle(SpanStyle(color = Design.warning), index, index + 1)
        }
    }
}

/**
 * The offset moves match positions to where the text sits in the builder. Use it when the text was
 * appended after earlier content.
 */
fun AnnotatedString.Builder.highlightCwWords(
    text: String,
    words: Set<String>,
    offset: Int = 0,
) {
    CwVocabulary.matches(text, words).forEach { match ->
        addStyle(
            SpanStyle(color = Design.cwWord, fontWeight = FontWeight.SemiBold),
            offset + match.range.first,
            offset + match.range.last + 1,
        )
    }
}

@Composable
private fun AlphabetMenu(
    script: MorseScript,
    enabled: Boolean,
    select: (MorseScript) -> Unit,
) {
    // remember keeps the open state across recompositions.
    var expanded by remember { mutableStateOf(false) }
    // The Box anchors the dropdown to the top-left of the action button.
    Box(contentAlignment = Alignment.TopStart) {
        Action(
            script.shortName + " ▾",
            Modifier
                .widthIn(min = 56.dp)
                .semantics {
                    contentDescription = "Алфавит приёма · ${script.shortName}"
                },
            enabled = enabled,
            size = 11,
            primary = true,
            action = { expanded = true },
        )
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            containerColor = Design.cardRaised,
        ) {
            // Every script other than Latin gets the Russian label.
            MorseScript.entries.forEach { option ->
                val label = if (option == MorseScript.Latin) {
                    "EN · Английский"
                } else {
                    "RU · Русский"
                }
                DropdownMenuItem(
                    text = { AlphabetMenuOptionLabel(label, option, script) },
                    onClick = {
                        expanded = false
                        select(option)
                    },
                )
            }
        }
    }
}
