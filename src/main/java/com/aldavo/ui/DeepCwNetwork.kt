package com.aldavo.ui

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.nio.FloatBuffer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln1p
import kotlin.math.sin

const val DEEPCW_RATE = 3200
const val DEEPCW_HOP = 96
private const val FEATURE_HOP = DEEPCW_HOP / 2
private const val FFT_SIZE = 256
private const val BINS = 3
/**
 * 38400 samples, which is 400 frames of DEEPCW_HOP.
 */
const val MAX_WINDOW = DEEPCW_RATE * 12

/**
 * DeepCW on ONNX Runtime. Input: audio mixed to 800 Hz at DEEPCW_RATE; features every FEATURE_HOP
 * samples are ln(1 + |DFT|) of BINS bins round 800 Hz over a Hann window of FFT_SIZE samples centred
 * on the hop. Output: one row of 42 logits per DEEPCW_HOP samples.
 */
class DeepCwNetwork(bytes: ByteArray) : AutoCloseable {
    private val env = OrtEnvironment.getEnvironment()
    private val session = OrtSession.SessionOptions().use { env.createSession(bytes, it) }
    /** Hann-windowed DFT rows, cosine and sine, of the BINS bins; 800 Hz is a quarter of DEEPCW_RATE. */
    private val basis = Array(BINS * 2) { row ->
        val omega = 2 * PI * (FFT_SIZE / 4 - BINS / 2 + row / 2) / FFT_SIZE
        DoubleArray(FFT_SIZE) { n -> (0.5 - 0.5 * cos(2 * PI * n / FFT_SIZE)) * if (row % 2 == 0) cos(omega * n) else -sin(omega * n) }
    }

    fun infer(audio: FloatArray): Array<FloatArray> {
        val frames = audio.size / DEEPCW_HOP * 2
        val features = FloatArray(frames * BINS)
        for (frame in 0 until frames) {
            val first = frame * FEATURE_HOP - (FFT_SIZE - FEATURE_HOP) / 2
            for (bin in 0 until BINS) {
                var re = 0.0
                var im = 0.0
                for (n in 0 until FFT_SIZE) {
                    val sample = audio.getOrNull(first + n) ?: continue
                    re += sample * basis[bin * 2][n]
                    im += sample * basis[bin * 2 + 1][n]
                }
                features[frame * BINS + bin] = ln1p(hypot(re, im)).toFloat()
            }
        }
        return OnnxTensor.createTensor(env, FloatBuffer.wrap(features), longArrayOf(1, frames.toLong(), BINS.toLong())).use { input ->
            session.run(mapOf(session.inputNames.first() to input)).use { result ->
                @Suppress("UNCHECKED_CAST")
                (result[0].value as Array<Array<FloatArray>>)[0]
            }
        }
    }

    override fun close() = session.close()
}
