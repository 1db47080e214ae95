package com.aldavo.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.aldavo.domain.CwVocabulary

internal class SpacingLambda(val text: String, val tags: Set<String>, val spacing: CwVocabulary.Spacing, val modifier: Modifier, val label: String, val hint: String, val changed: Int, val changed1: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any {
        // Only the first flag word gets its lowest bit set; changed1 is passed unchanged. The
        // casts require a Composer and an Int.
        spacingEditor(text = text, tags = tags, spacing = spacing, modifier = modifier, label = label, hint = hint, `$changed` = changed or 1, `$changed1` = changed1, `$composer` = p1 as Composer, `$force` = p2 as Int)
        return Unit
    }
}
