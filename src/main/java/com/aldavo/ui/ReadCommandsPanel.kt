/*
 * Shows port setup guidance and the read queries for the selected profile. Native and imported
 * profiles get different guidance text. For native profiles the list also starts with an ID query.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.aldavo.integration.radio.RadioUi

internal class ReadCommandsPanel(
    private val isNative: Boolean,
    private val state: State<RadioUi>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        if (isNative) {
            Notice("На трансивере сначала установите PC KEYING = OFF и RPTT SELECT = OFF. CAT использует Enhanced COM.")
        } else {
            Notice("Сверьте модель, протокол и параметры порта с руководством трансивера. Отключите привязку RTS/DTR к PTT и CW перед открытием CAT-порта.")
        }
        // For a native profile whose definition lists commands A and B, the line reads "ID; · A ·
        // B"; for an imported profile it reads "A · B".
        val commands = buildList {
            if (isNative) add("ID;")
            addAll(state.value.selected.definition.commands)
        }
        CwText("Запросы чтения · " + commands.joinToString(" · "), size = 12)
        CwText(
            "После успешного чтения порт будет запомнен для повторного подключения.",
            color = Design.muted,
            size = 11,
        )
    }
}
