/*
 * Edits the operator's own profile (call, name, QTH, rig and antenna) and writes it into the
 * settings. OperatorSettingsScreen seeds five saveable text states from ui.settings.operator,
 * works out whether the call is acceptable, and passes the states to the content composable. The
 * content composable draws the fields and a save action. Saving trims and uppercases the values,
 * replaces the operator through model.updateSettings, then calls back.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import com.aldavo.domain.OperatorProfile
import com.aldavo.dsp.Callsigns

@Composable
internal fun OperatorSettingsScreen(ui: ReceiverUi, model: CompanionViewModel, back: () -> Unit) {
    val operator = ui.settings.operator
    // The initializers run only on first composition and the text survives recreation, so later
    // changes to ui.settings.operator do not overwrite what is being typed.
    val callState = rememberSaveable { mutableStateOf(operator.callsign) }
    val nameState = rememberSaveable { mutableStateOf(operator.name) }
    val qthState = rememberSaveable { mutableStateOf(operator.qth) }
    val rigState = rememberSaveable { mutableStateOf(operator.rig) }
    val antennaState = rememberSaveable { mutableStateOf(operator.antenna) }
    // A blank call may be saved; a typed one must read as a callsign, as the macros check it.
    val validCall = callState.value.isBlank() || Callsigns.isCandidate(callState.value.trim())
    PageColumn {
        Subhead("Данные оператора", back)
        Panel {
            OperatorSettingsScreenContent(callState, validCall, nameState, qthState, rigState, antennaState, ui, model, back)
        }
    }
}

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
    // Each keystroke is uppercased and cut to 25 characters, so " dl1abc" shows as " DL1ABC" and
    // is trimmed only at save.
    CwField("Мой позывной", callState.value, { callState.value = it.uppercase().take(25) })
    // The warning shows only for non-blank text that fails the check, and the same flag disables
    // saving.
    if (!validCall) CwText("Проверьте свой позывной.", 11, Design.warning)
    // The other fields are capped at 80 characters but keep the typed case until save.
    CwField("Моё имя", nameState.value, { nameState.value = it.take(80) })
    CwField("Мой QTH", qthState.value, { qthState.value = it.take(80) })
    CwField("Аппаратура", rigState.value, { rigState.value = it.take(80) })
    CwField("Антенна", antennaState.value, { antennaState.value = it.take(80) })
    Action(
        "Сохранить",
        Modifier.fillMaxWidth(),
        ButtonLook.Primary,
        ui.ready && validCall
    ) {
        // The call is already uppercase from its field, so only trimming is left.
        val operatorCall = callState.value.trim()
        val operatorName = nameState.value.trim().uppercase()
        val operatorQth = qthState.value.trim().uppercase()
        val operatorRig = rigState.value.trim().uppercase()
        val operatorAntenna = antennaState.value.trim().uppercase()
        // copy keeps every other setting and swaps only the operator. The positional order here
        // must match OperatorProfile: call, name, QTH, rig, antenna.
        model.updateSettings {
            it.copy(
                operator = OperatorProfile(
                    operatorCall,
                    operatorName,
                    operatorQth,
                    operatorRig,
                    operatorAntenna
                )
            )
        }
        // back is called as soon as updateSettings returns, leaving the screen.
        back()
    }
}
