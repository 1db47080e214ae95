package com.aldavo.ui

import androidx.compose.runtime.MutableState

// --- Top-level navigation ---

// Navigates one step deeper, unless the target is already the current page.
internal fun navigate(page: Page, stack: MutableState<List<String>>, target: Page) {
    // Without this, a duplicate id would be pushed, and one back step would stay on this page.
    if (target == page) return
    stack.value = stack.value + target.id
}
