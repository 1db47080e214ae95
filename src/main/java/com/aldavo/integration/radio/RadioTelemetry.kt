/*
 * Exposes radio context and readiness as two read-only state flows.
 */
package com.aldavo.integration.radio

import kotlinx.coroutines.flow.StateFlow

interface RadioTelemetry {
    val context: StateFlow<RadioContext?>
    val readiness: StateFlow<RadioReadiness>
}
