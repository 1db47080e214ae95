/*
 * Checks and loads a bundled model, then runs it as a background decoder that turns pushed audio
 * samples into timed text fragments. inspect and readModel compare the metadata and model assets
 * with fixed SHA-256 digests and an exact byte count. start publishes Loading and builds either a
 * CwNetCapture or a Capture. Capture groups samples into 480-sample blocks on the caller's side
 * and sends them through a bounded channel to a worker coroutine, which decodes them in per-tone
 * DeepCwStream lanes and sends fragments to an output channel read by poll. A shared revision
 * counter marks discontinuities, so stale blocks and fragments are skipped.
 */
package com.aldavo.ui

import android.content.Context
import android.util.Log
import com.aldavo.domain.AiModel
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

object LocalAiComparison {
    private const val MODEL_FILE = "deepcw-narrow.onnx"
    private const val MODEL_BYTES = 678
    private const val SHA256 = "adbe0cd4e3aa212b286455e9682be142003343beecc5107246889111e418f9e8"
    private const val METADATA_SHA = "dc1cf99aedc7b67926510159218d62bdc62302282ed4a33449213cc20c1f4b7f"
    private const val BLOCK = 480
    private const val MAX_CONSECUTIVE_TIMEOUTS = 3
    private const val PRE_ROLL_BLOCKS = 50
    private const val RETUNE_HZ = 25

    val idle = AiComparison(AiAvailability.Checking)

    /**
     * Any exception while loading, including a size or digest mismatch, becomes an Error
     * availability naming the model; for CWNet only constructing CwNetAssets is tried.
     */
    fun inspect(context: Context, model: AiModel = AiModel.DeepCW): AiAvailability = try {
        if (model == AiModel.CWNet) CwNetAssets(context) else readModel(context)
        AiAvailability.Bundled
    } catch (_: Exception) {
        AiAvailability.Error("Встроенная модель ${model.title} недоступна")
    }

    private fun hash(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it) }

    /**
     * Loops because read may return fewer bytes than asked. A stream that ends early, returns
     * zero, or has any byte left after MODEL_BYTES fails with IllegalArgumentException, as does a
     * digest mismatch.
     */
    private fun validate(input: InputStream): ByteArray {
        val bytes = ByteArray(MODEL_BYTES)
        var offset = 0
        while (offset < bytes.size) {
            val read = input.read(bytes, offset, bytes.size - offset)
            require(read > 0) { "Неподдерживаемый размер модели" }
            offset += read
        }
        require(input.read() == -1) { "Неподдерживаемый размер модели" }
        require(hash(bytes) == SHA256) { "SHA-256 модели не совпадает" }
        return bytes
    }

    /**
     * The metadata digest is checked before the model asset is opened, so a mismatched metadata
     * file stops loading even when the model bytes are intact.
     */
    fun readModel(context: Context): ByteArray {
        val metadata = context.assets.open("deepcw-narrow.json").use { hash(it.readBytes()) }
        require(metadata == METADATA_SHA) { "Метаданные модели не совпадают" }
        return context.assets.open(MODEL_FILE).use(::validate)
    }

    fun start(
        context: Context,
        scope: CoroutineScope,
        model: AiModel,
        rate: Int,
        start: Long,
        publish: (AiComparison) -> Unit,
    ): LocalCwAiDecoder {
        // For the DeepCW path the model is read only inside the worker through open, so a load
        // failure surfaces later as a published Error, not as an exception from start.
        publish(idle.copy(availability = AiAvailability.Loading))
        return if (model == AiModel.CWNet) CwNetCapture(context, scope, rate, publish)
        else Capture(
            scope,
            open = { DeepCwNetwork(readModel(context)) },
            publish = publish,
            clockBase = start,
        )
    }

    /**
     * start is the index of the block's first sample in the whole pushed stream; revision is the
     * discontinuity count at enqueue time.
     */
    private data class Block(
        val pcm: FloatArray,
        val tone: Int?,
        val start: Long,
        val revision: Long,
    )

    /**
     * start is the stream sample index that the lane's audio position 0 maps to.
     */
    private data class Lane(
        val tone: Int,
        val start: Long,
        val stream: DeepCwStream,
    )

    /**
     * samples, offset, size and lastTone are plain fields changed only by push, discontinuity and
     * finish; the worker sees only channel contents and atomics.
     */
    class Capture(
        scope: CoroutineScope,
        open: () -> DeepCwNetwork,
        private val publish: (AiComparison) -> Unit,
        queueBlocks: Int = 75,
        private val clockBase: Long = 0L,
        infer: (DeepCwNetwork, FloatArray) -> Array<FloatArray> = DeepCwNetwork::infer,
    ) : LocalCwAiDecoder {
        private val dropped = AtomicLong()
        /**
         * DROP_OLDEST means a full queue evicts its oldest block instead of refusing the new one;
         * the handler adds the sample count of each undelivered block to dropped.
         */
        private val queue = Channel<Block>(queueBlocks, BufferOverflow.DROP_OLDEST) {
            dropped.addAndGet(it.pcm.size.toLong())
        }
        /**
         * emit sends with trySend inside check, so a full output channel throws
         * IllegalStateException and ends the worker with the generic error message.
         */
        private val output = Channel<AiFragment>(64)
        /**
         * Incremented by discontinuity; the worker skips blocks tagged with an older value, and
         * poll skips such fragments.
         */
        private val revision = AtomicLong()
        private val offered = AtomicLong()
        /**
         * Once finish sets this, update publishes nothing, so late worker states cannot overwrite
         * the timeout error.
         */
        private val finishTimedOut = AtomicBoolean()
        private var samples = FloatArray(BLOCK)
        private var offset = 0L
        private var size = 0
        private var lastTone: Int? = null

        @Volatile
        private var flushAtEnd = false
        private val worker = scope.launch(Dispatchers.Default) {
            var lane: Lane? = null
            var restarts = 0
            var inferences = 0
            var inferenceMs = 0.0
            // Null until a fragment is emitted, and cleared again by resetLane.
            var lag: Long? = null
            // generation is the revision being decoded; expectedStart is the start index the next
            // contiguous block must have.
            var generation = 0L
            var expectedStart = 0L
            var timeouts = 0
            var replay = false
            var previousText = ""
            var last = AiComparison(AiAvailability.Loading)
            // Holds at most the last PRE_ROLL_BLOCKS blocks; it is cleared on every gap or
            // revision change, so its blocks are contiguous with the next one.
            val preRoll = ArrayDeque<Block>(PRE_ROLL_BLOCKS)

            // Joins earlier lanes' text and the current lane's text with one space and keeps the
            // last 4000 characters. For example, previousText "CQ" and stream text " DE" give "CQ
            // DE"; with no lane or empty text it returns previousText.
            fun comparisonText(): String {
                val next = lane?.stream?.text ?: return previousText
                if (next.isEmpty()) return previousText
                return if (previousText.isEmpty() || next.length >= 4000) next.takeLast(4000).toString()
                else "$previousText ${next.trimStart()}".takeLast(4000)
            }

            fun snapshot(availability: AiAvailability, committed: String, provisional: String) =
                AiComparison(
                    availability = availability,
                    tone = lane?.tone,
                    text = committed,
                    provisional = provisional,
                    offered = offered.get(),
                    dropped = dropped.get(),
                    restarts = restarts,
                    inferences = inferences,
                    inferenceMs = inferenceMs,
                    lagMs = lag,
                )

            fun state(availability: AiAvailability) =
                snapshot(availability, comparisonText(), lane?.stream?.provisional.orEmpty())

            // Publishes only when the snapshot differs from the last one published.
            fun update(next: AiComparison) {
                if (finishTimedOut.get()) return
                if (next == last) return
                publish(next)
                last = next
            }

            // Folds the lane's text into previousText before dropping it, so released text stays
            // in later snapshots.
            fun releaseLane() {
                previousText = comparisonText().trimEnd()
                lane = null
            }

            fun resetLane() {
                releaseLane()
                lag = null
                preRoll.clear()
            }

            // Maps the committed range to stream positions and emits only while the worker's
            // generation is current. Example: lane start 960 and range 2..5 give startAt 1680 and
            // endAt min(audioAt, 2760); with audioAt 3000, lag is (3000 - 2760) / 12 = 20.
            fun emit(current: Lane, text: String, audioAt: Long) {
                val range = current.stream.committedRange ?: return
                if (revision.get() != generation) return
                val startAt = current.start + range.first * 360L
                val endAt = minOf(audioAt, current.start + range.last * 360L)
                if (endAt < startAt) return
                lag = (audioAt - endAt) / 12
                check(
                    output.trySend(
                            AiFragment(text, clockBase + startAt, clockBase + endAt, generation, current.tone)
                    ).isSuccess
                ) { "Очередь результатов DeepCW заполнена" }
            }

            try {
                open().use { network ->
                    update(state(AiAvailability.Ready))
                    // A closed queue ends the loop after draining it; a cancelled queue throws
                    // CancellationException, which is rethrown below.
                    for (block in queue) {
                        if (block.revision != revision.get()) continue
                        // A new revision or a gap restarts the lane, since a stream's audio must
                        // be contiguous. For example, a block starting at 4800 when 4320 is
                        // expected means a 480-sample block was lost.
                        if (block.revision != generation || block.start != expectedStart) {
                            restarts++
                            generation = block.revision
                            resetLane()
                        }
                        expectedStart = block.start + block.pcm.size
                        val targetTone = block.tone
                        // A null tone closes any lane and counts a restart if one existed. A tone
                        // 25 Hz or more from the lane's opens a replacement: with a lane at 600, a
                        // target of 624 keeps it and 625 replaces it.
                        if (targetTone == null) {
                            if (lane != null) restarts++
                            releaseLane()
                        } else if (lane == null || abs(checkNotNull(lane).tone - targetTone) >= RETUNE_HZ) {
                            // A lane opened without a previous one starts from the buffered pre-roll audio.
                            val keepPreRoll = lane == null
                            if (!keepPreRoll) {
                                restarts++
                                releaseLane()
                            }
                            // When pre-roll is replayed, the lane starts at the first buffered
                            // block, so fragment positions match the replayed audio.
                            val laneStart = if (keepPreRoll) preRoll.firstOrNull()?.start ?: block.start else block.start
                            val replacement = Lane(targetTone, laneStart, DeepCwStream(targetTone.toDouble(), inferWindow = { audio ->
                                infer(network, audio)
                            }))
                            replay = keepPreRoll
                            lane = replacement
                        }
                        val current = lane
                        if (current != null) {
                            try {
                                // The stream keeps running totals, so this block's share is the
                                // difference before and after pushing.
                                val beforeInferences = current.stream.inferenceCount
                                val beforeMs = current.stream.inferenceMs
                                // The pre-roll is replayed here, so its inference is counted and a
                                // timeout in it is retried like any other.
                                if (replay) for (previous in preRoll) current.stream.push(previous.pcm)
                                replay = false
                                // The audio position is scaled by 15/4: position 128 becomes
                                // current.start + 480.
                                current.stream.push(block.pcm) { audio, text ->
                                    emit(current, text, current.start + audio * 15 / 4)
                                }
                                // Any completed inference resets the consecutive-timeout count.
                                if (current.stream.inferenceCount > beforeInferences) timeouts = 0
                                inferences += current.stream.inferenceCount - beforeInferences
                                inferenceMs += current.stream.inferenceMs - beforeMs
                            } catch (error: TimeoutException) {
                                // A third timeout with no completed inference in between is
                                // rethrown and ends the worker. Fewer reset the lane and skip
                                // adding this block to the pre-roll.
                                timeouts++
                                if (timeouts >= MAX_CONSECUTIVE_TIMEOUTS) throw error
                                Log.w("AldaVoDeepCW", "Retrying AI after inference timeout", error)
                                restarts++
                                resetLane()
                                update(state(AiAvailability.Recovering))
                                continue
                            }
                        }
                        if (preRoll.size == PRE_ROLL_BLOCKS) preRoll.removeFirst()
                        preRoll.addLast(block)
                        // A discontinuity during processing suppresses this now stale state.
                        if (revision.get() != generation) continue
                        update(state(if (timeouts == 0) AiAvailability.Ready else AiAvailability.Recovering))
                    }

                    // Set only by finish(true) before it closes the queue. The lane's remaining
                    // text is emitted with offered as its audio end, and provisional text is
                    // cleared.
                    if (flushAtEnd) {
                        lane?.let { current ->
                            val beforeInferences = current.stream.inferenceCount
                            val beforeMs = current.stream.inferenceMs
                            current.stream.finish()?.let { emit(current, it, offered.get()) }
                            inferences += current.stream.inferenceCount - beforeInferences
                            inferenceMs += current.stream.inferenceMs - beforeMs
                            update(snapshot(AiAvailability.Ready, comparisonText(), ""))
                        }
                    }
                }
            } catch (error: CancellationException) {
                // Rethrown so cancellation proceeds normally after the finally block.
                throw error
            } catch (error: OutOfMemoryError) {
                // Reports only the counters, without lane state.
                update(AiComparison(AiAvailability.Error("Недостаточно памяти для AI"), offered = offered.get(), dropped = dropped.get()))
            } catch (error: LinkageError) {
                update(snapshot(AiAvailability.Error("ONNX Runtime недоступен на устройстве"), "", ""))
            } catch (error: Exception) {
                Log.w("AldaVoDeepCW", "AI capture failed", error)
                // Messages from IllegalArgumentException, such as the size and digest checks, are
                // shown as they are.
                val message = when (error) {
                    is TimeoutException -> "Превышено время обработки AI"
                    is IllegalArgumentException -> error.message ?: "Модель DeepCW не подходит"
                    else -> "Ошибка загрузки или обработки DeepCW"
                }
                update(snapshot(AiAvailability.Error(message), "", ""))
            } finally {
                // After this, push stops queuing because the worker is inactive; closing output
                // lets poll drain the remaining fragments and then return null.
                queue.cancel()
                output.close()
            }
        }

        /**
         * The tone is asked for once per full block. A new array is allocated after enqueue
         * because the filled one now belongs to the Block.
         */
        override fun push(sample: Float, tone: () -> Int?) {
            if (!worker.isActive) return
            samples[size++] = sample
            offset++
            if (size == BLOCK) {
                lastTone = tone()
                enqueue(samples, lastTone)
                samples = FloatArray(BLOCK)
                size = 0
            }
        }

        /**
         * Drops the partial block but keeps offset, so the next block both has a new revision and
         * starts after a gap.
         */
        override fun discontinuity() {
            revision.incrementAndGet()
            size = 0
            lastTone = null
        }

        /**
         * Skips fragments from older revisions; returns null once the channel is empty or closed.
         */
        override fun poll(): AiFragment? {
            while (true) {
                val result = output.tryReceive().getOrNull() ?: return null
                if (result.revision == revision.get()) return result
            }
        }

        /**
         * With flush, a trimmed copy of the partial block is sent and the queue is closed so the
         * worker drains it. Without flush, pending blocks are abandoned. If the worker is still
         * running after 3200 ms, the flag is set before cancelling so only this error is
         * published.
         */
        override suspend fun finish(flush: Boolean) {
            flushAtEnd = flush
            if (flush && size > 0 && worker.isActive) enqueue(samples.copyOf(size), lastTone)
            if (!flush) discontinuity()
            if (flush) queue.close() else queue.cancel()
            if (withTimeoutOrNull(3_200L) { worker.join() } == null) {
                finishTimedOut.set(true)
                worker.cancel()
                publish(
                    AiComparison(
                        AiAvailability.Error("AI не завершил обработку вовремя"),
                        offered = offered.get(),
                        dropped = dropped.get(),
                    )
                )
            }
        }

        /**
         * offered becomes the total sample count, and the block starts pcm.size before it: the
         * second full block starts at 960 - 480 = 480. trySend fails only on a closed or cancelled
         * queue, and those samples count as dropped.
         */
        private fun enqueue(pcm: FloatArray, tone: Int?) {
            offered.set(offset)
            if (queue.trySend(Block(pcm, tone, offset - pcm.size, revision.get())).isFailure) {
                dropped.addAndGet(pcm.size.toLong())
            }
        }
    }
}
