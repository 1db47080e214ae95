package com.aldavo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.aldavo.domain.OperatorProfile

@Composable
private fun ColumnScope.OperatorSettingsScreenContent(
    callState: MutableState<String>,
    validCall: Boolean,
    nameState: MutableState<String>,
    qthState: MutableState<String>,
    rigState: MutableState<String>,
    antennaState: MutableState<String>,
    ui: ReceiverUi,
    model: CompanionViewModel,
    back: () -> Unit
) {
    // Uppercased and capped at 25 characters while typing, so saving only needs to trim the call.
    CwField("Мой позывной", callState.value, { callState.value = it.uppercase().take(25) })
    if (!validCall) CwText("Проверьте свой позывной.", 11, Design.warning)
    // Other fields are capped at 80 but uppercased only on save, so typing shows them as entered.
    CwField("Моё имя", nameState.value, { nameState.value = it.take(80) })
    CwField("Мой QTH", qthState.value, { qthState.value = it.take(80) })
    CwField("Аппаратура", rigState.value, { rigState.value = it.take(80) })
    CwField("Антенна", antennaState.value, { antennaState.value = it.take(80) })
    // Enabled only when the receiver UI is ready and the call passes validation.
    Action(
        "Сохранить",
        Modifier.fillMaxWidth(),
        ButtonLook.Primary,
        ui.ready && validCall
    ) {
        val operatorCall = callState.value.trim()
        val operatorName = nameState.value.trim().uppercase()
        val operatorQth = qthState.value.trim().uppercase()
        val operatorRig = rigState.value.trim().uppercase()
        val operatorAntenna = antennaState.value.trim().uppercase()
        // The profile is replaced as a whole before leaving the screen.
        model.updateSettings {
            it.copy(
                operatorProfile = OperatorProfile(
                    operatorCall,
                    operatorName,
                    operatorQth,
                    operatorRig,
                    operatorAntenna
                )
            )
        }
        back()
    }
}
