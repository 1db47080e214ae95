package com.aldavo.ui

import androidx.compose.runtime.MutableState

// --- Top-level navigation ---

// One step back through the navigation stack.
internal fun back(stack: MutableState<List<String>>) {
    // On an empty stack, dropLast(1) returns an empty list instead of throwing.
    stack.value = stack.value.dropLast(1)
}
