/*
 * Builds the header of a receive session inside a column: a title row with the station and an RX
 * badge, then two rows of paired stats, a muted audio-format line, an optional selected-signal
 * line and the end reason. Apart from the station and channel tone, every value is read from the
 * given RxSession.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.aldavo.data.RxSession
import java.time.Instant

@Composable
private fun RowScope.SessionScreenTitleContent(station: String) {
    // A blank or whitespace-only station falls back to placeholder text, so the title is never
    // empty.
    CwText(station.ifBlank { "Позывной не определён" }, 16, bold = true, mono = true)
    Badge("RX", Design.accent)
}

@Composable
internal fun ColumnScope.SessionScreenColumnContent(
    session: RxSession,
    channelId: Long,
    channelTone: Int?,
    station: String,
) {
    Between { SessionScreenTitleContent(station) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // A null rfHz shows a dash; weight 1f on both stats splits each row's width evenly.
        Stat("Частота VFO", session.rfHz?.let { "${liveRfDisplay(it)} MHz" } ?: "—", Modifier.weight(1f))
        // startUtcMs is read as epoch milliseconds and formatted with the shared timeFormat.
        Stat("UTC", timeFormat.format(Instant.ofEpochMilli(session.startUtcMs)), Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Stat("Режим", "CW", Modifier.weight(1f))
        Stat("Источник", session.source, Modifier.weight(1f))
    }
    // A channel count of exactly 1 reads mono; any other count, including 0, reads stereo.
    CwText(
        "${session.route} · ${session.rate} Гц · ${if (session.channels == 1) "mono" else "stereo"}",
        10,
        Design.muted,
    )
    // Channel 0 shows the session's own selection (with its RF estimate); other channels show their tone only.
    (if (channelId == 0L) session.selectedToneHz else channelTone)?.let { tone ->
        CwText(
            "Выбранный сигнал · $tone Hz${
                if (channelId == 0L) session.selectedRfHz?.let { " · ≈ ${liveRfDisplay(it)} MHz" } ?: ""
                else ""
            }",
            11,
            Design.secondary,
        )
    }
    // Rendered only when the session carries an end reason.
    session.endReason?.let { CwText(it, 10, Design.muted) }
}
