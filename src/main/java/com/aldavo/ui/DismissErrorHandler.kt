package com.aldavo.ui

// Clears the error currently shown by the view model.
internal fun dismissError(viewModel: CompanionViewModel) {
    // Handled entirely by the view model; nothing is cleared here.
    viewModel.dismissError()
}
