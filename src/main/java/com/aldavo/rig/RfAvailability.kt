package com.aldavo.rig

/**
 * Holds an optional RF axis and an optional reason text, both null by default.
 */
data class RfAvailability(val axis: RfAxis? = null, val reason: String? = null)
