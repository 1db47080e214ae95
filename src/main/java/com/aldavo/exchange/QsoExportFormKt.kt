package com.aldavo.exchange

import java.time.format.DateTimeFormatter
import java.util.Locale

internal val utcTime: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT)

/**
 * Whitespace-only strings become null, not an empty string.
 */
internal fun String.nonblank(): String? = trim().takeIf { it.isNotEmpty() }
