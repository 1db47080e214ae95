/*
 * Contract for a streaming CW decoder: samples are pushed in and AiFragments are polled out;
 * pushRaw does nothing unless an implementation overrides it.
 */
package com.aldavo.ui

interface LocalCwAiDecoder {
    fun push(sample: Float, tone: () -> Int?)

    fun pushRaw(pcm: ShortArray, count: Int, channels: Int, start: Long, tone: Int?) {
    }

    fun poll(): AiFragment?

    fun discontinuity()

    suspend fun finish(flush: Boolean)
}
