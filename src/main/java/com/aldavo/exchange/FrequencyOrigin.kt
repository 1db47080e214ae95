package com.aldavo.exchange

/**
 * Source of the exported frequency; label holds the user-facing text.
 */
enum class FrequencyOrigin(val label: String) {
    Manual("частота введена вручную"),
    Calibrated("частота по RF-сверке"),
    Vfo("частота VFO")
}
