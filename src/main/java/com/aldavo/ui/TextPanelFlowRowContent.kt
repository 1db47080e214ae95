package com.aldavo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun FlowRowScope.TextPanelFlowRowContent(
    ui: ReceiverUi,
    model: CompanionViewModel,
    copy: String,
    clipboard: (String) -> Unit,
    compare: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AlphabetMenu(
            script = ui.settings.script,
            ready = ui.ready,
            onChange = { script -> model.updateSettings { it.copy(script = script) } },
        )
        // Disabled while copy is blank, so the clipboard never gets empty or whitespace-only text.
        Action(
            "Копия",
            look = ButtonLook.Text,
            enabled = copy.isNotBlank(),
            fontSize = 11,
            compact = true,
        ) { clipboard(copy) }
    }
    // weight(1f) gives this row the width left on the flow line, so End alignment pins these three
    // buttons to the right edge while the alphabet menu and copy stay on the left.
    Row(
        modifier = Modifier.Companion.weight(1f),
        horizontalArrangement = Arrangement.spacedBy(
            space = 4.dp,
            alignment = Alignment.Companion.End
        ),
        verticalAlignment = Alignment.Companion.Top,
    ) {
        Action(
            "Очистить",
            look = ButtonLook.Secondary,
            fontSize = 11,
            compact = true,
            action = model::clearText,
        )
        Action(
            if (ui.paused) "▶ Продолжить" else "Ⅱ Пауза",
            fontSize = 11,
            compact = true,
            action = model::togglePause,
        )
        Action(
            "Сравнить",
            look = ButtonLook.Secondary,
            fontSize = 11,
            compact = true,
            action = compare,
        )
    }
}
