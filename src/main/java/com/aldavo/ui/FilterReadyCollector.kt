package com.aldavo.ui

import kotlinx.coroutines.flow.FlowCollector

internal class FilterReadyCollector<T>(
    private val downstream: FlowCollector<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values whose ready flag is false are dropped, and anything other than a ReceiverUi fails
        // the cast.
        if ((value as ReceiverUi).ready) downstream.emit(value)
    }
}
