/*
 * Renders the body of a confirmation dialog for deleting one session. The shared confirmDelete
 * flag decides whether the dialog is shown, and both buttons clear it.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.aldavo.data.RxSession

internal class SessionDeletePanel(
    private val confirmDelete: MutableState<Boolean>,
    private val model: CompanionViewModel,
    private val session: RxSession,
    private val back: () -> Unit,
) {
    @Composable
    fun ColumnScope.DialogPanel() {
        CwText("Будут удалены расшифровка и позывные этого сеанса.", size = 12)
        Action("Удалить", Modifier.fillMaxWidth(), ButtonLook.Stop) {
            // Order: hide the dialog, delete the session by its id through the model, then run the
            // caller's back callback.
            confirmDelete.value = false
            model.deleteSession(session.id)
            back()
        }
        Action("Отмена", modifier = Modifier.fillMaxWidth()) { confirmDelete.value = false }
    }
}
