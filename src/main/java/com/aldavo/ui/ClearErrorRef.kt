package com.aldavo.ui

/** Ссылка на сброс ошибки в координаторе. */
private fun clearErrorAction(coordinator: QsoCoordinator): () -> Unit = coordinator::clearError
