package com.aldavo.ui

import com.aldavo.integration.radio.RadioController

/**
 * Usable wherever a () -> Unit is expected; only forwards to savePreview.
 */
private class SavePreviewAction(private val controller: RadioController) : () -> Unit {
    override fun invoke() {
        controller.savePreview()
    }
}
