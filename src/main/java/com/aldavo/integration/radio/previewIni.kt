package com.aldavo.integration.radio

import android.net.Uri

/**
 * Suspends while storage reads the INI behind the URI and builds a preview.
 */
suspend fun RadioController.previewIni(uri: Uri): ProfilePreview = storage.preview(uri)
