/*
 * Shows an edit-and-confirm dialog for a completed QSO and hands the result to a launcher, either
 * to send to R8 Station or to export as ADIF. The form starts from a seed built from the draft and
 * the calibration revision, then is kept in saveable state. Each edit replaces the whole form with
 * a copy, with the new field cut to a fixed length. Errors stay hidden until the first launch
 * attempt. From then on they are recomputed on every recomposition. Drafts that are not completed
 * get a warning panel with only a close button.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp

import com.aldavo.data.ExportStatus
import com.aldavo.data.QsoExportAttempt
import com.aldavo.domain.QsoDraft
import com.aldavo.domain.QsoStatus
import com.aldavo.exchange.QsoAdif
import com.aldavo.exchange.QsoExchange
import com.aldavo.exchange.QsoExchangeRequest
import com.aldavo.exchange.QsoExportForm
import com.aldavo.exchange.QsoExportLauncher
import com.aldavo.exchange.QsoExportSeed

import java.util.UUID

@Composable
fun QsoExportDialog(
    draft: QsoDraft,
    calibrationRevision: Long?,
    attempt: QsoExportAttempt?,
    launcher: QsoExportLauncher,
    close: () -> Unit
) {
    // The early return stops a draft that is not completed from ever being seeded or exported.
    if (draft.status != QsoStatus.Completed) {
        DialogPanel("Передача в журнал", close) {
            CwText("Сначала завершите QSO и подтвердите результат связи.", 13, Design.warning)
            Action("Закрыть", Modifier.fillMaxWidth(), onClick = close)
        }
        return
    }
    val seed = QsoExportSeed.from(draft, calibrationRevision)
    // The state is keyed on both the draft id and the calibration revision, so a new revision
    // throws away the user's edits and reseeds the form.
    var form: QsoExportForm by rememberSaveable(draft.id, calibrationRevision) { mutableStateOf(seed.form) }
    // This flag is keyed only on the draft id, so errors that are already shown stay visible when
    // the calibration revision changes.
    var validationRequested by rememberSaveable(draft.id) { mutableStateOf(false) }
    // The map keys read below are "call", "station", "time", "frequency", "sent", "received",
    // "name", "qth" and "notes".
    val errors = if (validationRequested) form.errors() else emptyMap()
    val frequency = form.frequencyHz
    // The origin is worked out again from the current form on every recomposition, so it follows
    // frequency edits.
    val origin = seed.originFor(form)
    val launchAllowed = !launcher.busy
    val focus = LocalFocusManager.current

    // The flag is set before the check, so a failed tap still shows the errors, and on failure the
    // launcher is not called. Each passing tap makes a new UUID and timestamp, so two taps give
    // two different requests.
    fun prepare(action: (QsoExchangeRequest) -> Unit) {
        validationRequested = true
        if (form.errors().isNotEmpty()) return
        val requestId = UUID.randomUUID().toString()
        val request = form.request(draft, seed, requestId, System.currentTimeMillis())
        focus.clearFocus()
        action(request)
    }

    DialogPanel("Передача в журнал", close) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 540.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            CwText("Проверьте дату, время и рапорты перед передачей.", 11, Design.secondary)
            // The take limits cut pasted text short. For example, a 30-character paste keeps only
            // its first 24 characters. Any content rules come from form.errors.
            ExportField(
                "Позывной корреспондента",
                form.callsign,
                errors["call"],
                onValue = { form = form.copy(callsign = it.take(24)) }
            )
            ExportField(
                "Свой позывной",
                form.stationCallsign,
                errors["station"],
                onValue = { form = form.copy(stationCallsign = it.take(24)) }
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                CwField(
                    "Дата UTC",
                    form.date,
                    { form = form.copy(date = it.take(10)) },
                    placeholder = "ГГГГ-ММ-ДД",
                    modifier = Modifier.weight(1f)
                )
                CwField(
                    "Время UTC",
                    form.time,
                    { form = form.copy(time = it.take(8)) },
                    placeholder = "ЧЧ:ММ:СС",
                    modifier = Modifier.weight(1f)
                )
            }
            // The date and time fields share the one "time" error, shown under the row because
            // CwField has no error slot.
            errors["time"]?.let { CwText(it, 11, Design.warning) }
            ExportField(
                "Частота, Гц",
                form.frequency,
                errors["frequency"],
                onValue = { form = form.copy(frequency = it.take(16)) }
            )
            // listOfNotNull drops a null band. With no band and no origin, the line reads "CW ·
            // Частота не указана".
            val originLabel = origin?.label ?: "Частота не указана"
            CwText(
                listOfNotNull("CW", QsoExchange.band(frequency), originLabel).joinToString(" · "),
                11,
                Design.secondary
            )
            // The seeded frequency came from an unconfirmed RF check and was not edited.
            if (seed.staleRf && form.frequency == seed.form.frequency) {
                CwText(
                    "Прежняя RF-сверка не подтверждена. Проверьте частоту или введите её вручную.",
                    11,
                    Design.warning
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                ExportField(
                    "RST TX",
                    form.rstSent,
                    errors["sent"],
                    onValue = { form = form.copy(rstSent = it.take(8)) },
                    modifier = Modifier.weight(1f)
                )
                ExportField(
                    "RST RX",
                    form.rstReceived,
                    errors["received"],
                    onValue = { form = form.copy(rstReceived = it.take(8)) },
                    modifier = Modifier.weight(1f)
                )
            }
            ExportField("Имя корреспондента", form.name, errors["name"]) {
                form = form.copy(name = it.take(100))
            }
            ExportField("QTH корреспондента", form.qth, errors["qth"]) {
                form = form.copy(qth = it.take(160))
            }
            CwField(
                "Заметка",
                form.notes,
                { form = form.copy(notes = it.take(500)) },
                multiline = true
            )
            errors["notes"]?.let { CwText(it, 11, Design.warning) }
            // This notice is only informational and does not block either action.
            if (QsoAdif.changesText(form)) {
                CwText("В .adi кириллица будет транслитерирована, часть знаков заменена.", 11, Design.muted)
            }
            if (!launcher.compatible) {
                CwText(
                    "Совместимый R8 Station недоступен. Сохраните ADIF.",
                    12,
                    Design.warning
                )
            }
            // The launcher's error and the last attempt are shown as given. Only an Imported
            // result gets the good colour.
            launcher.error?.let { CwText(it, 12, Design.warning) }
            attempt?.let {
                CwText(
                    it.label,
                    12,
                    if (it.result == ExportStatus.Imported) Design.good else Design.muted
                )
            }
            // Sending needs the launcher to be idle and compatible.
            Action(
                "Открыть в R8 Station",
                Modifier.fillMaxWidth(),
                ButtonLook.Primary,
                launchAllowed && launcher.compatible,
                onClick = { prepare(launcher::send) }
            )
            // Export only needs the launcher to be idle, so ADIF export stays open when R8 Station
            // is incompatible, as the message above suggests.
            Action(
                "Экспорт ADIF",
                Modifier.fillMaxWidth(),
                enabled = launchAllowed,
                onClick = { prepare(launcher::export) }
            )
            Action("Отмена", Modifier.fillMaxWidth(), onClick = close)
        }
    }
}

/**
 * Puts the field's error text under a CwField. onValue comes last so callers can pass it as a
 * trailing lambda, as the name and QTH fields do.
 */
@Composable
private fun ExportField(
    label: String,
    value: String,
    error: String?,
    modifier: Modifier = Modifier,
    onValue: (String) -> Unit
) {
    Column(modifier) {
        CwField(label, value, onValue)
        error?.let { CwText(it, 11, Design.warning) }
    }
}
