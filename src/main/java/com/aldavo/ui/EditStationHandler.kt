package com.aldavo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Keeps the typed station text and remembers which station it was typed for.
internal fun editStation(
    ui: State<ReceiverUi>,
    stationSession: MutableState<String>,
    stationInput: MutableState<String>,
    text: String,
) {
    // Stores the callsign alongside the text, so the typed input stays tied to the station it was
    // typed for.
    stationSession.value = ui.value.stationCallsign
    stationInput.value = text
}
