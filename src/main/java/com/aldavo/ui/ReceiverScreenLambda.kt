package com.aldavo.ui

import androidx.compose.runtime.Composer

internal class ReceiverScreenLambda(val ui: ReceiverUi, val list: List<ReceptionSession>, val model: CompanionViewModel, val onDone: () -> Unit, val onChange: (ReceiverUi) -> Unit, val changed: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any {
        // Sets the lowest bit of the stored flags before passing them on. p1 must be a Composer
        // and p2 an Int, or the casts throw.
        receiverScreen(ui = ui, list = list, model = model, onDone = onDone, onChange = onChange, `$changed` = changed or 1, `$composer` = p1 as Composer, `$force` = p2 as Int)
        return Unit
    }
}
