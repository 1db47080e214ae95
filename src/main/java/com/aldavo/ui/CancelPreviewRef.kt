package com.aldavo.ui

/** Ссылка на отмену предпросмотра в координаторе. */
private fun cancelPreviewAction(coordinator: QsoCoordinator): () -> Unit = coordinator::cancelPreview
