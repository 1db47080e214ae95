/*
 * Holds a station string with a confirmed flag that defaults to false.
 */
package com.aldavo.ui

data class Station(
    val value: String,
    val confirmed: Boolean = false,
)
