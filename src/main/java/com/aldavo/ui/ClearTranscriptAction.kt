package com.aldavo.ui

/**
 * Wraps clearTranscript as a no-argument function for places expecting () -> Unit.
 */
private class ClearTranscriptAction(
	private val model: CompanionViewModel,
) : Function0<Unit> {
	override operator fun invoke() {
		model.clearTranscript()
	}
}
