/*
 * Runs two ONNX Runtime sessions that turn 99-value feature frames into token events. Stream.push
 * projects each feature to a 128-float vector and appends it to a context queue. encode then feeds
 * chunks of that queue, plus the previous chunk's recurrent state, to the encoder and greedily
 * decodes the logits. A push after flush throws.
 */
package com.aldavo.ui

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.nio.FloatBuffer
import java.nio.LongBuffer

internal class CwNetNetwork(projectionBytes: ByteArray, encoderBytes: ByteArray) : AutoCloseable {
    private val env = OrtEnvironment.getEnvironment()
    private val projection = open(projectionBytes)
    /**
     * If the encoder cannot be created, the already-open projection session is closed before the
     * error propagates.
     */
    private val encoder = try { open(encoderBytes) } catch (error: Throwable) {
        projection.close()
        throw error
    }

    private fun open(bytes: ByteArray) = OrtSession.SessionOptions().use { options ->
        options.setInterOpNumThreads(1)
        options.setIntraOpNumThreads(1)
        env.createSession(bytes, options)
    }

    private fun tensor(data: FloatArray, vararg shape: Long): OnnxTensor =
        OnnxTensor.createTensor(env, FloatBuffer.wrap(data), shape)

    override fun close() {
        encoder.close()
        projection.close()
    }

    inner class Stream(private val blankDelta: Float) : AutoCloseable {
        private val context = ArrayDeque<FloatArray>().apply {
            repeat(4) { add(FloatArray(128)) }
        }
        private var state: OrtSession.Result? = null
        private var previous = 0
        private var frame = 0L
        private var finished = false

        fun push(features: List<FloatArray>, flush: Boolean, heads: ((OrtSession.Result) -> Unit)? = null, emit: (frame: Long, token: Int) -> Unit) {
            check(!finished)
            if (features.isNotEmpty()) {
                val data = FloatArray(features.size * 99)
                features.forEachIndexed { index, feature -> feature.copyInto(data, index * 99) }
                tensor(data, 1, features.size.toLong(), 99L).use { input ->
                    projection.run(mapOf("features" to input)).use { result ->
                        val buffer = (result[0] as OnnxTensor).floatBuffer
                        repeat(features.size) {
                            val vector = FloatArray(128)
                            buffer.get(vector)
                            context.addLast(vector)
                        }
                    }
                }
            }
            if (flush) {
                finished = true
                // Together with the four leading zero rows, these make the total number of encoded
                // frames equal the number of projected features.
                repeat(8) { context.addLast(FloatArray(128)) }
            }
            // Keep 12 frames of look-back context, encode at most 32 new frames at a time
            while (context.size > 12) encode(minOf(32, context.size - 12), heads, emit)
        }

        private fun encode(frames: Int, heads: ((OrtSession.Result) -> Unit)?, emit: (frame: Long, token: Int) -> Unit) {
            val data = FloatArray((frames + 12) * 128)
            repeat(frames + 12) { row -> context[row].copyInto(data, row * 128) }
            val closeables = mutableListOf<OnnxTensor>()
            // Previous-state tensors belong to the old result, which is closed only after run
            // returns. Only the zero tensors go in closeables.
            val next = try {
                tensor(data, 1, (frames + 12).toLong(), 128L).use { input ->
                    val values = mutableMapOf<String, OnnxTensor>("context" to input)
                    repeat(12) { index ->
                        val previousState = state?.get("next_state_$index")?.get() as OnnxTensor?
                        // Zero-initialised state for the first chunk
                        values["state_$index"] = previousState ?: when (index % 3) {
                            // Zero states by index % 3 are a 128 x 128 float tensor, a 128 x 4
                            // float tensor, or one long set to 128.
                            0 -> tensor(FloatArray(128 * 128), 1, 128, 128).also(closeables::add)
                            1 -> tensor(FloatArray(128 * 4), 1, 128, 4).also(closeables::add)
                            else -> OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(128)), longArrayOf(1)).also(closeables::add)
                        }
                    }
                    encoder.run(values)
                }
            } finally {
                closeables.forEach(OnnxTensor::close)
            }
            state?.close()
            state = next
            repeat(frames) { context.removeFirst() }
            // heads sees the full result before decoding. That result is closed at the next encode
            // or close, so its tensors must not be kept.
            heads?.invoke(next)
            val logits = (next["logits"].get() as OnnxTensor).floatBuffer
            repeat(frames) {
                // Each frame reads 58 logits in order. blankDelta biases token 0, and the strict >
                // keeps the lowest index on ties.
                var token = 0
                var logit = logits.get() + blankDelta
                require(!logit.isNaN() && !logit.isInfinite())
                for (candidate in 1 until 58) {
                    val value = logits.get()
                    require(!value.isNaN() && !value.isInfinite())
                    if (value > logit) {
                        token = candidate
                        logit = value
                    }
                }
                frame++
                if (token != 0 && token != previous) emit(frame, token)
                previous = token
            }
        }

        override fun close() {
            state?.close()
            state = null
        }
    }
}
