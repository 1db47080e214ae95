/*
 * Drives a keying line through a plan's steps on an ideal grid counted from the start. Each
 * deadline is the running sum of step units times dotNanos, so late wake-ups do not push back
 * later steps. The clock and wait are injectable, and the line is released after the last step.
 */
package com.aldavo.rig

import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/** Монотонный jitter-resistant планировщик линии манипуляции: каждое следующее состояние вычисляется от идеальной сетки. */
class KeyingClock(
    private val now: () -> Long = { System.nanoTime() },
    private val waitMillis: suspend (Long) -> Unit = { delay(it) }
) {
    // Same as the full send, with a completion callback that does nothing.
    suspend fun send(
        plan: KeyingPlan,
        setLine: (Boolean) -> Unit,
        progress: (Int, Long) -> Unit
    ) = send(plan, setLine, progress) { _: Int -> }

    suspend fun send(
        plan: KeyingPlan,
        setLine: (Boolean) -> Unit,
        progress: (Int, Long) -> Unit,
        completed: (Int) -> Unit
    ) {
        val started = now()
        var scheduledAt = started
        for (step in plan.steps) {
            await(scheduledAt)
            // Lateness beyond a third of a dot aborts the send; with a 60 ms dot the allowed slip
            // is 20 ms.
            if (now() - scheduledAt > plan.dotNanos / 3) throw IOException("CW: превышена задержка переключения")
            setLine(step.down)
            if (step.down) progress(step.character, (now() - started) / 1_000_000) else {
                // A key-up step of three or more units is taken as a character gap and reports
                // that character finished.
                if (step.units >= 3) completed(step.character)
            }
            scheduledAt += step.units * plan.dotNanos
        }
        await(scheduledAt)
        setLine(false)
        completed(plan.characters)
    }

    private suspend fun await(deadline: Long) {
        while (true) {
            currentCoroutineContext().ensureActive()
            val remaining = deadline - now()
            if (remaining <= 0) return
            // Sleeps in 1–8 ms slices and rechecks the clock; 3.5 ms left waits 3 ms, and 0.4 ms
            // left waits 1 ms.
            waitMillis((remaining / 1_000_000).coerceIn(1L, 8L))
        }
    }
}
