package com.aldavo.ui

import com.aldavo.domain.AiModel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each ReceiverUi to the AI model in its settings.
 */
internal class MapAiModelFlow(private val upstream: Flow<ReceiverUi>) : Flow<AiModel> {
    override suspend fun collect(collector: FlowCollector<AiModel>) {
        upstream.collect(MapAiModelCollector(collector))
    }
}
