/*
 * Renders a profile preview in a column: the name, a status picked from whether a profile exists
 * and has diagnostics, its sorted capabilities and commands, then the result's diagnostics colored
 * by severity.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.aldavo.integration.radio.ProfilePreview

@Composable
fun ColumnScope.ProfilePreviewContent(preview: ProfilePreview) {
    CwText(preview.name, 15, bold = true)
    val profile = preview.result.profile
    val status = profile?.let {
        // Any diagnostic on the profile itself downgrades the status to partial support.
        if (it.diagnostics.isEmpty()) "CAT чтение · требуется проверка подключения" else "Частичная поддержка CAT · требуется проверка подключения"
    } ?: "Профиль недоступен"
    CwText(status, 12)
    profile?.let {
        CwText(it.capabilities.sorted().joinToString(), 11, color = Design.secondary)
        CwText("Запросы · ${it.commands.joinToString(" · ")}", 11, color = Design.secondary)
    }
    preview.result.diagnostics.forEach {
        // A line of 0 or less shows only the message.
        val prefix = if (it.line > 0) "Строка ${it.line} · " else ""
        CwText(
            prefix + it.message,
            11,
            color = if (it.error) Design.danger else Design.warning
        )
    }
}
