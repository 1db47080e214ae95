package com.aldavo.ui

import com.aldavo.integration.radio.RadioController

/**
 * Usable wherever a () -> Unit is expected; only forwards to dismissPreview.
 */
private class DismissPreviewAction(private val controller: RadioController) : () -> Unit {
    override fun invoke() {
        controller.dismissPreview()
    }
}
