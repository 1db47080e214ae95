package com.aldavo.integration.radio

import com.aldavo.rig.RigCommandEngine

suspend fun identifySelected(engine: RigCommandEngine, current: RadioUi) {
    // Identification is skipped when the selected entry has no native value.
    current.selected.native?.let { engine.identify(it) }
}
