package com.aldavo.ui

import androidx.compose.runtime.DisposableEffectResult

// Hides the model comparison once the effect leaves the composition.
internal class ModelComparisonDisposer(
    private val model: CompanionViewModel,
) : DisposableEffectResult {
    /**
     * Dispose also runs when the effect's keys change, not only on leaving.
     */
    override fun dispose() {
        model.showModelComparison(false)
    }
}
