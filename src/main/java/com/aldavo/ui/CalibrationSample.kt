package com.aldavo.ui

import com.aldavo.rig.RfReference
import com.aldavo.rig.RfTuning

/** Одна точка эталона для маршрута. */
data class CalibrationSample(val route: String, val tuning: RfTuning, val reference: RfReference)
