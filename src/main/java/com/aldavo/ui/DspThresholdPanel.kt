/*
 * Lets the user tune the DSP detection threshold with a 0–100 percent slider and a reset button.
 * Both controls write through the view model's settings update.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.aldavo.domain.DecoderSettings

internal class DspThresholdPanel(
	private val settings: DecoderSettings,
	private val model: CompanionViewModel,
) {
	@Composable
	operator fun invoke(scope: ColumnScope) {
		Label("Параметры DSP")
		IntSlider(
			title = "Уровень обнаружения",
			value = settings.threshold,
			range = IntRange(0, 100),
			suffix = "%",
			onChange = remember(
				model
			) {
				{ value: Int ->
					model.updateSettings {
						// Only the threshold is replaced; all other settings are copied unchanged.
						it.copy(threshold = value)
					}
				}
			},
		)
		Action(
			text = "Сбросить уровень обнаружения",
			modifier = Modifier.fillMaxWidth(),
			look = ButtonLook.Secondary,
			onClick = remember(
				model
			) {
				{
					model.updateSettings {
						// The default comes from a freshly built DecoderSettings, so a reset
						// always uses that class's declared default threshold.
						it.copy(threshold = DecoderSettings().threshold)
					}
				}
			},
		)
	}
}
