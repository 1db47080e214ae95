package com.aldavo.ui

import com.aldavo.domain.AiModel

import kotlinx.coroutines.flow.FlowCollector

internal class MapAiModelCollector<T>(
    private val downstream: FlowCollector<AiModel>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // One model is emitted per upstream value, even when it repeats the previous one.
        downstream.emit((value as ReceiverUi).settings.aiModel)
    }
}
