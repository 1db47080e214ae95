package com.aldavo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// StationDock: a divider, then a tinted box with a panel holding a row that shows
// the station's callsign and a reply action.
@Composable
fun StationDock(station: Station?, edit: () -> Unit, reply: () -> Unit) {
    HorizontalDivider(color = colorNavBorder)
    Box(Modifier.fillMaxWidth().background(Color(0xFF0E1B29)).padding(horizontal = 12.dp, vertical = 7.dp)) {
        Panel(Modifier, 7.dp) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Clipping before clickable keeps the press ripple inside the rounded corners; the
                // 48dp minimum keeps the edit target tappable even with short text.
                Column(Modifier.weight(1f).heightIn(min = 48.dp).clip(RoundedCornerShape(8.dp)).clickable(onClickLabel = "Выбрать или исправить позывной", onClick = edit).padding(start = 4.dp), verticalArrangement = Arrangement.Center) {
                    // Three states: a confirmed station, an unconfirmed one, and no station at
                    // all.
                    Label(if (station != null && station.confirmed) "Подтверждённый позывной" else if (station != null) "Предполагаемый позывной" else "Обнаруженный позывной")
                    // A dash shows while no station is known.
                    CwText(station?.value ?: "—", 20, Design.accent, bold = true)
                }
                // Reply stays disabled while no station is known, so reply is never invoked
                // without one.
                Action("Ответить →", kind = ButtonLook.Primary, enabled = station != null, onClick = reply)
            }
        }
    }
}
