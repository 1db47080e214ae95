/*
 * Bundles rate, channels, route, source and processing text, and both routed fields default to
 * null.
 */
package com.aldavo.domain

data class AudioFormatInfo(
    val rate: Int,
    val channels: Int,
    val route: String,
    val source: AudioInput,
    val processing: String,
    val routedId: Int? = null,
    val routeKey: String? = null,
)
