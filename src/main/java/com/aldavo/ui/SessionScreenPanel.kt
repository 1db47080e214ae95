/*
 * Shows a session's decoded text with a copy row, plus a toggle that reveals a per-symbol RX log
 * when segments exist. The toggle state lives in the caller-owned showTiming flag, so it survives
 * recompositions of this panel.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.aldavo.data.DecodedSegment
import java.time.Instant

internal class SessionScreenPanel(
    private val text: String,
    private val segments: List<DecodedSegment>,
    private val showTiming: MutableState<Boolean>,
    private val clipboard: (String) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        Between {
            SessionScreenCopyRowContent(text = text, clipboard = clipboard)
        }
        // A blank transcript shows a placeholder instead of an empty preview.
        CodePreview(text.ifBlank { "Расшифрованных символов нет." })
        if (segments.isNotEmpty()) {
            Action(
                text = if (showTiming.value) "Скрыть метки RX" else "Показать метки RX",
                look = ButtonLook.Text,
                compact = true,
            ) { showTiming.value = !showTiming.value }
        }
        if (showTiming.value) {
            // Cached per segments list: drops segments with blank raw Morse, keeps the last 120
            // and formats one line for each. A null tone or WPM prints a dash.
            val marked = remember(segments) {
                segments.filter { it.rawMorse.isNotBlank() }.takeLast(120).joinToString("\n") {
                    val time = cardTimeFormat.format(Instant.ofEpochMilli(it.utcMs))
                    "$time · ${it.engine} · ${it.text} [${it.rawMorse}] · ${it.toneHz ?: "—"} Hz / ${it.bandwidth} Hz / ${it.wpm ?: "—"} WPM"
                }
            }
            CwText("До 120 последних символов", color = Design.muted, size = 10)
            CodePreview(marked)
        }
    }
}
