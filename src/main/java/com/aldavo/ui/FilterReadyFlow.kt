package com.aldavo.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes on only the upstream values that are ready, in their original order.
 */
internal class FilterReadyFlow(private val upstream: Flow<ReceiverUi>) : Flow<ReceiverUi> {
    override suspend fun collect(collector: FlowCollector<ReceiverUi>) {
        upstream.collect(FilterReadyCollector(collector))
    }
}
