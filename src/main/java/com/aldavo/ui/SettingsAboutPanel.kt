/*
 * Builds the scrollable "about" section of the settings screen: a title, a banner image, the app
 * icon beside its name and version, a credit line, and a row of two buttons that open external
 * pages. A close action sits below them. The only shared state is showAbout, which the caller owns
 * and which is only ever cleared here. The ColumnScope receiver means this function can only be
 * called from inside a Column.
 */
package com.aldavo.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.aldavo.R

@Composable
fun ColumnScope.SettingsAboutPanel(
    showAbout: MutableState<Boolean>,
    uriHandler: UriHandler
) {
    // This inner Column has its own verticalScroll, so the content can scroll when it is taller
    // than the space the parent gives it. spacedBy(12.dp) puts the same gap between every child.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        CwText("О приложении", 18, bold = true)
        // Modifier order matters here. The background is applied before padding, so the dark
        // rounded fill extends 12dp past the image on every side. The height of 72dp then applies
        // inside that padding, which makes the banner 72 + 2×12 = 96dp tall.
        Image(
            painter = painterResource(R.drawable.r8_radio_software),
            contentDescription = "R8 Radio Software",
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF03172B), RoundedCornerShape(12.dp))
                .padding(12.dp)
                .height(72.dp)
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The null contentDescription marks this icon as decorative, because the name text
            // next to it already describes it.
            Image(
                painter = painterResource(R.drawable.r8_cw),
                contentDescription = null,
                modifier = Modifier.size(44.dp)
            )
            Column {
                CwText("R8 CW", 18, bold = true)
                CwText("Версия 0.6.15-ai", 12, Design.secondary)
            }
        }
        CwText("Developed by Example Author", 12, Design.secondary)
        HorizontalDivider(color = Design.panelStroke)
        // Both children use weight(1f), so they split the row width evenly. Top alignment keeps
        // their top edges level if one becomes taller than the 48dp minimum.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(
                onClick = { uriHandler.openUri("https://author.example/cw/") },
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                shape = RoundedCornerShape(9.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF6247BF))
            ) {
                CwText("R8 CW", 14)
            }
            Action("R8 Station", Modifier.weight(1f), onClick = { uriHandler.openUri("https://author.example/station/") })
        }
        // This sets the flag to false and nothing else. Showing the panel again is up to the
        // caller.
        Action("Закрыть", Modifier.fillMaxWidth(), onClick = { showAbout.value = false })
    }
}
