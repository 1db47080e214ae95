package com.aldavo.ui

/**
 * Every invocation triggers a fresh USB refresh.
 */
internal class CompanionViewModelDeviceWatch(private val viewModel: CompanionViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshUsb()
}
