/*
 * Enumerates the decoder's states, from Idle through Locked to Error.
 */
package com.aldavo.domain

enum class DecoderState {
    Idle, Listening, ToneDetected, Locked, PausedView, NoSignal, Error
}
