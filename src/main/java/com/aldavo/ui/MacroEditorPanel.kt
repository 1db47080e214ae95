/*
 * Lays out the macro editing form: the name, the QSO stage, the body text with variable chips, a
 * live preview, an error line, and the save and delete buttons. Each edit to the name or the body
 * clears failure. Saving sets saving before it launches saveMacroAndClose, so both buttons are
 * disabled while that flag is true. Delete only raises confirmDelete and leaves the actual removal
 * to whatever observes that flag.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.aldavo.domain.CwMacro
import com.aldavo.domain.Macros
import com.aldavo.domain.QsoDraft
import com.aldavo.domain.Stage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.MacroEditorPanel(
    name: MutableState<String>,
    failure: MutableState<String?>,
    stage: MutableState<Stage>,
    body: MutableState<TextFieldValue>,
    ui: ReceiverUi,
    draft: QsoDraft,
    scope: CoroutineScope,
    model: CompanionViewModel,
    macro: CwMacro?,
    back: () -> Unit,
    confirmDelete: MutableState<Boolean>,
    saving: MutableState<Boolean>
) {
    // Names are cut to 72 characters rather than rejected.
    CwField("Название кнопки", name.value, { name.value = it.take(72); failure.value = null })
    Choice("Этап QSO", stage.value, Stage.entries, { it.title }) { stage.value = it }
    CwMultilineField("Текст / последовательность CW", body.value) {
        // An edit that would exceed 512 characters is dropped entirely, which keeps the previous
        // text and cursor.
        if (it.text.length <= 512) {
            body.value = it
            failure.value = null
        }
    }
    Label("Вставить переменную")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { VariableChips(body, failure) }
    Label("Предпросмотр с подстановкой")
    val preview = ui.settings.applyQsoDefaults(draft)
    // The body is upper-cased before rendering, the preview draft has the settings defaults
    // applied, and its myCall is passed separately.
    val rendered = Macros.render(body.value.text.uppercase(), preview, preview.myCall)
    // A blank render shows a dash, so the preview box is never empty.
    CodePreview(rendered.ifBlank { "—" })
    failure.value?.let { CwText(it, size = 12, color = Design.warning) }
    Action("Сохранить макрос", Modifier.fillMaxWidth(), ButtonLook.Primary, !saving.value) {
        saving.value = true
        scope.launch { saveMacroAndClose(model, macro, back, name, stage, body, failure, saving) }
    }
    // Only user-made macros, not the profile's defaults, can be deleted.
    if (macro != null && Macros.defaults(ui.settings.macroProfile).none { it.id == macro.id })
        Action("Удалить макрос", Modifier.fillMaxWidth(), ButtonLook.Text, !saving.value) { confirmDelete.value = true }
}
