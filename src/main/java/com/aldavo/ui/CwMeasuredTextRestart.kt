package com.aldavo.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Calls cwMeasuredText again with the captured arguments when Compose restarts the group.
internal class CwMeasuredTextRestart(
	private val text: String,
	private val label: String,
	private val choices: Set<*>,
	private val hint: String,
	private val enabled: Boolean,
	private val modifier: Modifier,
	private val limit: Int?,
	private val suffix: String,
	private val ratio: Long?,
	private val first: Int,
	private val second: Int,
) : Function2<Composer, Int, Any?> {
	/**
	 * Forwards the composer and change flags given at restart, so the call receives the same
	 * arguments as the composition that captured them.
	 */
	override operator fun invoke(composer: Composer, changed: Int): Any? =
		com.aldavo.ui.cwMeasuredText(text, label, choices, hint, enabled, modifier, limit, suffix, ratio, first, second, composer, changed)
}
