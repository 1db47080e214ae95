package com.aldavo.ui

/**
 * A bound reference, so invoking it calls clearQueue on this same model instance.
 */
internal fun clearQueueAction(model: CompanionViewModel): () -> Unit = model::clearQueue
