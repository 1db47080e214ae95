/*
 * Holds a text body and the CwSeparator preceding it, Space by default.
 */
package com.aldavo.domain

data class QueuePart(
    val body: String,
    val before: CwSeparator = CwSeparator.Space,
)
