/*
 * A closed set of audio states: two stateless objects plus five data classes that carry either a
 * capture format or a reason string.
 */
package com.aldavo.domain

sealed interface AudioState {
    data object NoPermission : AudioState
    data object Initializing : AudioState
    data class Capturing(val format: AudioFormatInfo) : AudioState
    /**
     * Only Stopped has an optional reason, which defaults to null, while NoDevice, RouteLost and
     * Error each require one.
     */
    data class Stopped(val reason: String? = null) : AudioState
    data class NoDevice(val reason: String) : AudioState
    data class RouteLost(val reason: String) : AudioState
    data class Error(val reason: String) : AudioState
}
