package com.aldavo.ui

/**
 * Streams mixed audio through the network, running an inference every
 * DEEPCW_RATE output samples and committing decoded symbols through the
 * posterior; the uncommitted tail is available as provisional text.
 */
internal class DeepCwStream(
    tone: Double,
    private val inferWindow: (FloatArray) -> Array<FloatArray>
) {
    constructor(tone: Double, network: DeepCwNetwork) :
        this(tone, network::infer)

    private val mixer = DeepCwMixer(tone)
    private val posterior = DeepCwPosterior()
    private val buffer = FloatArray(MAX_WINDOW)
    private val emitSample: (Float) -> Unit =
        { buffer[(mixer.output % buffer.size).toInt()] = it }
    /**
     * The first inference waits for two DEEPCW_RATE blocks, and later ones follow every
     * DEEPCW_RATE samples.
     */
    private var nextInference = DEEPCW_RATE * 2L
    val text = StringBuilder()
    var inferenceMs = 0.0
        private set
    var inferenceCount = 0
        private set

    /** Absolute frame range of the most recently committed public symbols. */
    val committedRange: IntRange? get() = posterior.committedRange

    val provisional: String get() = posterior.provisional

    fun push(pcm: FloatArray, size: Int = pcm.size, onCommit: (Long, String) -> Unit = { _, _ -> }) {
        for (i in 0 until size) {
            if (mixer.output == nextInference) {
                nextInference += DEEPCW_RATE
                // onCommit receives the output count at which the inference ran.
                infer(final = false)?.let { onCommit(mixer.output, it) }
            }
            mixer.push(pcm[i], emitSample)
        }
    }

    fun finish(): String? = infer(final = true)

    private fun infer(final: Boolean): String? {
        // Too little audio to run the network on.
        if (mixer.output < 256) return null
        val start = posterior.windowStart(mixer.output)
        val first = start * DEEPCW_HOP
        val count = (mixer.output - first).toInt()
        if (count < 256) return null
        // windowStart keeps first at or after mixer.output - MAX_WINDOW, so every sample read is
        // still in the ring and count never exceeds MAX_WINDOW.
        val chunk = FloatArray(count) { buffer[(first + it) % buffer.size] }
        val timeNs = System.nanoTime()
        val logits = inferWindow(chunk)
        inferenceMs += (System.nanoTime() - timeNs) / 1_000_000.0
        inferenceCount += 1
        val committed = posterior.commit(start, logits, final) ?: return null
        text.append(committed)
        return committed
    }
}
