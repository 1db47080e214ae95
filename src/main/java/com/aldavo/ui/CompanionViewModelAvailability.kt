/*
 * Inspects a model's local availability on the IO dispatcher and publishes it as comparison state,
 * skipping while active.
 */
package com.aldavo.ui

import android.app.Application

import com.aldavo.domain.AiModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CompanionViewModel.checkAvailability(application: Application, model: AiModel) {
    if (ui.value.active) return

    mutableAiComparison.value = LocalAiComparison.idle

    val availability = withContext(Dispatchers.IO) {
        LocalAiComparison.inspect(application, model)
    }

    // Active may change during the inspection; returning here leaves the idle value.
    if (ui.value.active) return

    mutableAiComparison.value = AiComparison(availability = availability)
}
