package com.aldavo.ui

import com.aldavo.domain.AudioState
import com.aldavo.domain.DecoderState
import com.aldavo.dsp.DecoderFrame

/**
 * Order matters: audio faults outrank a pause, and a pause outranks a stopped source.
 */
internal fun decoderFor(audio: AudioState, frame: DecoderFrame?, paused: Boolean): DecoderState = when {
    audio is AudioState.Error || audio is AudioState.NoDevice ||
        audio is AudioState.NoPermission || audio is AudioState.RouteLost -> DecoderState.Error
    paused -> DecoderState.PausedView
    audio is AudioState.Stopped -> DecoderState.Idle
    frame == null -> DecoderState.Listening
    !frame.signal -> DecoderState.NoSignal
    frame.wpm == null -> DecoderState.ToneDetected
    else -> DecoderState.Locked
}

/**
 * Only states with a reason, plus the permission prompt, give text; the rest give null.
 */
internal fun AudioState.message(): String? = when (this) {
    is AudioState.Stopped -> reason
    is AudioState.NoPermission -> "Разрешите доступ к микрофону для записи звука."
    is AudioState.NoDevice -> reason
    is AudioState.RouteLost -> reason
    is AudioState.Error -> reason
    else -> null
}
