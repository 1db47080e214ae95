package com.aldavo.ui

import com.aldavo.data.MacroRow
import com.aldavo.domain.CwMacro
import com.aldavo.domain.Macros

import kotlinx.coroutines.flow.FlowCollector

internal class MacroMergeCollector<T>(
    private val downstream: FlowCollector<List<CwMacro>>,
    private val profile: String,
    private val viewModel: CompanionViewModel
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val saved = value as List<MacroRow>
        val defaults = Macros.defaults(profile)
        // If saved rows share an id, associateBy keeps the last one.
        val savedById = saved.associateBy { it.id }
        // A saved row replaces the default with the same id, and default order is kept.
        val defaultMacros = defaults.map { default ->
            savedById[default.id]?.let(viewModel::toMacro) ?: default
        }
        // Saved rows matching no default id are appended after the defaults, in saved order.
        val customMacros = saved
            .filter { row -> defaults.none { it.id == row.id } }
            .map(viewModel::toMacro)
        downstream.emit(defaultMacros + customMacros)
    }
}
