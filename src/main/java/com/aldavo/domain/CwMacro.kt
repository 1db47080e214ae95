/*
 * Immutable macro record with a string id and name, a Stage, and a body string.
 */
package com.aldavo.domain

data class CwMacro(
    val id: String,
    val name: String,
    val stage: Stage,
    val body: String,
)
