package com.aldavo.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.aldavo.dsp.Callsigns

@Composable
fun StationEditor(
    value: String,
    change: (String) -> Unit,
    candidates: List<String>,
    close: () -> Unit,
    save: () -> Unit
) = DialogPanel("Позывной корреспондента", close) {
    // Typed input is cut to 25 characters before it reaches the caller.
    val onChange = remember(change) {
        { text: String -> change(text.take(25)) }
    }
    CwField("Позывной", value, onChange, placeholder = "Введите позывной")
    if (candidates.isNotEmpty()) {
        Label("Кандидаты из RX")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            candidates.forEach {
                // Candidate buttons pass change directly rather than onChange, so a picked
                // candidate skips the 25-character cut.
                ActionButton(it, change, Modifier, ButtonLook.Quiet)
            }
        }
    }
    // Confirm stays disabled until the trimmed, upper-cased text passes Callsigns.isCandidate. The
    // stored value itself keeps its spacing and case.
    Action(
        "Подтвердить",
        Modifier.fillMaxWidth(),
        ButtonLook.Primary,
        enabled = Callsigns.isCandidate(value.trim().uppercase())
    ) { save() }
}

@Composable
fun copyText(): (String) -> Unit {
    val context = LocalContext.current
    // Keyed on context so the copy lambda keeps its identity across recompositions and is rebuilt
    // only when the context changes.
    return remember(context) {
        { text: String ->
            context.getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText("CW", text))
            // Android 13 and later show their own confirmation for clipboard copies.
            if (Build.VERSION.SDK_INT < 33) {
                Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
