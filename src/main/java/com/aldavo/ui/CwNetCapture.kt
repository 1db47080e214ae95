/*
 * Runs a streaming CW text decoder on a background coroutine. pushRaw turns interleaved 16-bit PCM
 * into mono float blocks, tags each with the current revision and queues it. The worker resamples
 * each block, extracts features for the chosen tone and feeds a network stream whose tokens become
 * fragments and a running transcript. A stream restarts when samples stop being contiguous, the
 * revision changes or the tone changes; until a tone is known, about a second of audio is held and
 * replayed. discontinuity bumps the shared revision so that stale blocks, fragments and snapshots
 * are discarded, and finish ends the worker.
 */
package com.aldavo.ui

import android.content.Context
import android.util.Log
import com.aldavo.dsp.DSP_RATE
import com.aldavo.dsp.PcmResampler
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal class CwNetCapture(
    context: Context,
    scope: CoroutineScope,
    private val rate: Int,
    private val publish: (AiComparison) -> Unit,
) : LocalCwAiDecoder {
    /**
     * Holds at most 64 blocks; when it is full, pushRaw drops the block instead of waiting.
     */
    private val queue = Channel<Block>(64)
    private val results = Channel<AiFragment>(256)
    /**
     * Bumped by discontinuity; blocks and fragments keep the value current when they were made and
     * are ignored once it moves on.
     */
    private val revision = AtomicLong()
    /**
     * Both counters are in mono frames, not blocks.
     */
    private val dropped = AtomicLong()
    private val offered = AtomicLong()
    /**
     * Written by finish before the queue is closed, and read by the worker after its loop ends.
     */
    @Volatile
    private var flush = false
    private val worker = scope.launch(Dispatchers.Default) {
        var stream: CwNetNetwork.Stream? = null
        try {
            // Only 48 kHz input keeps its rate; any other rate, such as 44100, is resampled to
            // 8000 for the model.
            val modelRate = if (rate == 48000) {
                48000
            } else {
                8000
            }
            val assets = CwNetAssets(context)
            assets.network().use { network ->
                var frontend: CwNetFrontend? = null
                var resample: PcmResampler? = null
                val pending = ArrayDeque<Block>()
                var requestedTone: Int? = null
                // Sample index the next block must start at to continue the current stream.
                var expected = -1L
                var first = 0L
                // revision starts at 0 and only grows, so -1 makes the first block always a stream
                // break.
                var captureRevision = -1L
                var resets = 0
                var inferences = 0
                var elapsedMs = 0.0
                var latency: Long? = null
                val text = StringBuilder()
                var separateNextToken = false
                fun publishSnapshot(status: AiAvailability) {
                    publish(
                        AiComparison(
                            availability = status,
                            tone = requestedTone,
                            text = text.toString(),
                            offered = offered.get(),
                            dropped = dropped.get(),
                            restarts = resets,
                            inferences = inferences,
                            inferenceMs = elapsedMs,
                            lagMs = latency,
                        )
                    )
                }
                fun process(pcm: FloatArray, endOfInput: Boolean) {
                    // Without a frontend (tone unknown or outside 251–2999 Hz), audio is discarded
                    // here.
                    val activeFrontend = frontend ?: return
                    val input = resample?.processMono(pcm, endOfInput) ?: pcm
                    val features = activeFrontend.push(input, endOfInput)
                    val before = System.nanoTime()
                    // Tokens count only if no discontinuity happened after this stream was set up.
                    stream?.push(features, endOfInput) { frame, token ->
                        if (captureRevision == revision.get()) {
                            // Event time in 1/12000 s units; one model frame is 10 ms.
                            val eventTime = first * DSP_RATE / rate + 120 * frame
                            // Audio fed minus the position of the emitted frame: at 48000 Hz,
                            // 96000 samples fed gives 2000 ms, and frame 150 is at 1500 ms, so the
                            // lag is 500 ms.
                            latency = ((expected - first) * 1000 / rate -
                                10 * frame).coerceAtLeast(0L)
                            val value = assets.tokens[token]
                            val fragment = AiFragment(
                                value,
                                eventTime,
                                eventTime,
                                captureRevision,
                                checkNotNull(requestedTone),
                            )
                            // A full 256-slot channel makes check throw; the worker's catch
                            // reports it and decoding stops.
                            check(results.trySend(fragment).isSuccess) {
                                "Очередь результатов CWNet заполнена"
                            }
                            // After a restart, the first token gets a space unless the text
                            // already ends in whitespace or the token starts with a space.
                            if (separateNextToken && text.isNotEmpty() &&
                                !text.last().isWhitespace() &&
                                !value.startsWith(" ")
                            ) text.append(' ')
                            separateNextToken = false
                            text.append(value)
                            if (text.length > 4_000) text.delete(0, text.length - 4_000)
                        }
                    }
                    // Times only the network push; feature extraction finishes before the clock
                    // starts.
                    elapsedMs += (System.nanoTime() - before) / 1e6
                    if (features.isNotEmpty()) inferences++
                }
                publishSnapshot(AiAvailability.Ready)
                for (block in queue) {
                    // Blocks queued before the latest discontinuity are skipped.
                    if (block.revision != revision.get()) continue
                    // A gap or overlap in sample positions, or a new revision, starts a fresh
                    // stream.
                    val streamBreak = block.start != expected ||
                        block.revision != captureRevision
                    if (streamBreak) pending.clear()
                    // After a break the old tone is not carried over; only the block's own tone
                    // counts.
                    val tone = block.af ?: if (streamBreak) null else requestedTone
                    if (streamBreak || tone != requestedTone) {
                        if (stream != null) {
                            // On a tone change in contiguous audio, the old stream is flushed with
                            // end-of-input; after a break its tail is dropped.
                            if (!streamBreak) process(FloatArray(0), true)
                            resets++
                        }
                        stream?.close()
                        stream = null
                        requestedTone = tone
                        frontend = tone?.takeIf { it in 251 until 3000 }
                            ?.let { assets.frontend(modelRate, it) }
                        if (frontend != null) stream = network.Stream(assets.blankDelta)
                        // No resampler is made when the rates match or no frontend exists.
                        resample = if (frontend != null && modelRate != rate) {
                            PcmResampler(rate, 1, modelRate)
                        } else {
                            null
                        }
                        // When held audio is replayed, timing starts at the oldest held block.
                        first = pending.firstOrNull()?.start ?: block.start
                        captureRevision = block.revision
                        separateNextToken = true
                        for (pendingBlock in pending) {
                            // expected moves block by block so that latency during replay refers
                            // to each block's end.
                            expected = pendingBlock.start + pendingBlock.pcm.size
                            process(pendingBlock.pcm, false)
                        }
                        pending.clear()
                        latency = null
                    }
                    expected = block.start + block.pcm.size
                    if (requestedTone == null) {
                        // Keep about one second of audio until a tone is known.
                        pending += block
                        // At 8000 Hz, front blocks are dropped while the held span exceeds 8000
                        // samples.
                        while (pending.isNotEmpty() && expected - pending.first().start > rate
                        ) pending.removeFirst()
                    } else {
                        process(block.pcm, false)
                    }
                    // Snapshots stop as soon as a discontinuity makes this stream stale.
                    if (captureRevision == revision.get()) {
                        val status = if (requestedTone?.let { it !in 251..2999 } == true) {
                            AiAvailability.Error("CWNet · выберите тон 251–2999 Гц")
                        } else {
                            AiAvailability.Ready
                        }
                        publishSnapshot(status)
                    }
                }
                // Reached when finish(true) closes the queue; a cancelled queue makes the loop
                // throw instead.
                if (flush && captureRevision == revision.get()) {
                    process(FloatArray(0), true)
                    publishSnapshot(AiAvailability.Ready)
                }
            }
        } catch (cancelled: CancellationException) {
            // Cancellation, including the one caused by queue.cancel in finish(false), is passed
            // on rather than reported.
            throw cancelled
        } catch (failure: Exception) {
            fail(failure)
        } catch (failure: LinkageError) {
            fail(failure)
        } catch (failure: OutOfMemoryError) {
            fail(failure)
        } finally {
            // The queue is cancelled so that later pushRaw sends fail, and results is closed so
            // that poll ends after it drains.
            stream?.close()
            queue.cancel()
            results.close()
        }
    }

    private fun fail(failure: Throwable) {
        // The error message is cut to 160 characters, with a fixed text when it has no message.
        Log.e("AldaVoCWNet", "CWNet RX", failure)
        publish(
            AiComparison(
                AiAvailability.Error(failure.message?.take(160) ?: "Ошибка CWNet"),
            )
        )
    }

    /**
     * Per-sample input is ignored; audio reaches the model only through pushRaw.
     */
    override fun push(sample: Float, tone: () -> Int?) = Unit

    override fun pushRaw(pcm: ShortArray, count: Int, channels: Int, start: Long, tone: Int?) {
        // After a failure or finish, input is neither queued nor counted.
        if (!worker.isActive) return
        val frames = count / channels
        // Mono divides by 32768; stereo averages the pair, so 16384 and 16384 give 32768/65536 =
        // 0.5.
        val mono = FloatArray(frames) { frame ->
            if (channels == 1) {
                pcm[frame].toFloat() / 32768f
            } else {
                (pcm[frame * 2].toFloat() + pcm[frame * 2 + 1]) / 65536f
            }
        }
        offered.addAndGet(mono.size.toLong())
        // Blocks are tagged with the revision at enqueue time so that the worker can skip them
        // after a discontinuity.
        if (queue.trySend(Block(mono, start, tone, revision.get())).isFailure) {
            dropped.addAndGet(mono.size.toLong())
        }
    }

    override fun discontinuity() {
        revision.incrementAndGet()
    }

    override fun poll(): AiFragment? {
        while (true) {
            // Stale fragments are dropped until a current one appears or the channel is empty.
            val fragment = results.tryReceive().getOrNull() ?: return null
            if (fragment.revision == revision.get()) return fragment
        }
    }

    override suspend fun finish(flush: Boolean) {
        // Set before the queue closes so that the worker sees it when its loop ends.
        this.flush = flush
        if (flush) queue.close() else {
            // Bumping the revision first stops any tokens still in flight from reaching poll.
            discontinuity()
            queue.cancel()
        }
        worker.join()
    }

    private data class Block(
        val pcm: FloatArray,
        val start: Long,
        val af: Int?,
        val revision: Long,
    )
}
