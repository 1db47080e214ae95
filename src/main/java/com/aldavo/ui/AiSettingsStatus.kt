/*
 * Builds the AI section of a settings column. It shows a model picker when local AI is not
 * disabled, then a status line for the current AI availability. Last comes a row whose "Открыть"
 * button runs the supplied compare callback.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.aldavo.domain.AiModel
import com.aldavo.domain.DecoderSettings

internal class AiSettingsStatus(
	private val settings: DecoderSettings,
	private val model: CompanionViewModel,
	private val ui: ReceiverUi,
	private val ai: State<AiComparison>,
	private val compare: () -> Unit,
) {
	@Composable
	operator fun invoke(scope: ColumnScope) {
		// Only Disabled hides the picker; any other idle availability, Error included, still shows
		// it.
		if (LocalAiComparison.idle.availability != AiAvailability.Disabled) {
			Choice(
				title = "Локальная AI-модель",
				value = settings.aiModel,
				options = AiModel.entries,
				label = { it.title },
				onSelect = remember(
					model
				) {
					{ chosen: AiModel ->
						model.updateSettings {
							// Only the model field changes, so the other decoder settings carry
							// over.
							it.copy(aiModel = chosen)
						}
					}
				},
			)
		}
		CwText(
			text = ai.value.availability.label(ui.settings.aiModel),
			size = 11,
			color = if (ai.value.availability is AiAvailability.Error) Design.warning else Design.secondary,
		)
		HorizontalDivider(
			color = Design.stroke,
		)
		Between {
			CwText(
				text = "Сравнение DSP / AI",
				size = 12,
				bold = true,
			)
			Action("Открыть", look = ButtonLook.Secondary, compact = true, onClick = compare)
		}
	}
}
