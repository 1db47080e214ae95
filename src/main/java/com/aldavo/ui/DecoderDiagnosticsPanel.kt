/*
 * Draws a header row for the DSP / DeepCW / CWNet diagnostics whose "Готово" button runs the back
 * callback.
 */
package com.aldavo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class DecoderDiagnosticsPanel(
	private val back: () -> Unit,
) {
	@Composable
	operator fun invoke(scope: ColumnScope) {
		Between {
			CwText(
				text = "DSP / DeepCW / CWNet",
				size = 13,
				bold = true,
			)
			Action("Готово", look = ButtonLook.Secondary, compact = true, onClick = back)
		}
	}
}
