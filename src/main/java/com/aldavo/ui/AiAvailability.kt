package com.aldavo.ui

/**
 * State of the Experimental AI panel.
 *
 *  - [Disabled] — AI is off.
 *  - [Loading] — a model is being loaded.
 *  - [Ready] — a model is available and the AI path can run.
 *  - [Checking] — the ready path, during an availability refresh.
 *  - [Recovering] — the ready path, recovering from a failure.
 *  - [Error] — a failure; carries the reason to show to the user.
 *  - [Bundled] — the bundled engine mode.
 *  - [DspOnly] — only the DSP path is available.
 */
sealed interface AiAvailability {
    /**
     * Data objects print their own name and are equal only to themselves.
     */
    data object Disabled : AiAvailability
    data object Bundled : AiAvailability
    data object Loading : AiAvailability
    data object Ready : AiAvailability
    data object Checking : AiAvailability
    data object Recovering : AiAvailability
    /**
     * Error is a data class, so two errors are equal only when their reasons match; a new reason
     * is a different state.
     */
    data class Error(val reason: String) : AiAvailability
    data object DspOnly : AiAvailability
}
