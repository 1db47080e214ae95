/*
 * Immutable endpoint value holding a numeric id, a label and an optional key that defaults to
 * null.
 */
package com.aldavo.domain

data class AudioEndpoint(
    val id: Int,
    val label: String,
    val key: String? = null,
)
