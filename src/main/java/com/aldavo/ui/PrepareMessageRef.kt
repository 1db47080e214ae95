package com.aldavo.ui

/** Ссылка на подготовку сообщения в модели. */
private fun prepareMessageAction(model: CompanionViewModel): () -> Unit = model::prepareMessage
