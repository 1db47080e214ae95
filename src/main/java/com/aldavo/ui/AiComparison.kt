package com.aldavo.ui

/**
 * View-state of the Experimental transcript-comparison panel.
 *
 * - [availability] — the current [AiAvailability] of the AI path.
 * - [tone] — the panel's tone, or null when none is selected.
 * - [text] — stable transcript text; [provisional] — text that is not yet stable.
 * - [offered]/[dropped] — samples offered to the engine and samples it dropped; [restarts] — engine
 *   re-creations.
 * - [inferences] — inference cycles the engine has run; [inferenceMs] — inference cost in milliseconds;
 *   [lagMs] — lag in milliseconds, or null when unknown.
 */
data class AiComparison(
    val availability: AiAvailability,
    val tone: Int? = null,
    val text: String = "",
    val provisional: String = "",
    val offered: Long = 0,
    val dropped: Long = 0,
    val restarts: Int = 0,
    val inferences: Int = 0,
    val inferenceMs: Double = 0.0,
    val lagMs: Long? = null,
)
