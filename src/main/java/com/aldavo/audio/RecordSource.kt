/*
 * Captures audio from an AudioRecord pinned to one input device. Construction tries to create
 * automatic gain control, noise suppression and echo cancellation on the recorder's session and
 * switch each one off. The names of those that succeeded go into the processing label. Each read
 * checks the route by device id, then polls for at most 20 ms of audio without blocking.
 */
package com.aldavo.audio

import android.media.AudioDeviceInfo
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import com.aldavo.domain.AudioFormatInfo
import com.aldavo.domain.AudioInput
import java.io.IOException
import kotlin.math.min
import kotlinx.coroutines.delay

internal class RecordSource(
    private val recorder: AudioRecord,
    private val endpoint: AudioDeviceInfo,
    source: AudioInput,
    path: String,
    key: String?,
) : AudioSource {
    /**
     * Holds every effect that was created, whether or not disabling it worked, so close can
     * release them all.
     */
    private val effects = mutableListOf<AudioEffect>()

    // Names of the platform effects that were created and successfully switched off.
    private val bypass: List<String> =
        listOf(
            "AGC" to { if (AutomaticGainControl.isAvailable()) AutomaticGainControl.create(recorder.audioSessionId) else null },
            "NS" to { if (NoiseSuppressor.isAvailable()) NoiseSuppressor.create(recorder.audioSessionId) else null },
            "AEC" to { if (AcousticEchoCanceler.isAvailable()) AcousticEchoCanceler.create(recorder.audioSessionId) else null },
        ).mapNotNull { (name, constructor) ->
            runCatching {
                // A name is kept only if setEnabled returns SUCCESS and the effect then reads back
                // as disabled. An exception drops the name, but an effect created before the
                // exception stays in effects.
                constructor()?.also(effects::add)?.takeIf { it.setEnabled(false) == AudioEffect.SUCCESS && !it.enabled }?.let { name }
            }.getOrNull()
        }

    override val format = AudioFormatInfo(
        rate = recorder.sampleRate,
        channels = recorder.channelCount,
        route = endpoint.productName.toString(),
        source = source,
        processing = if (bypass.isEmpty()) path else "$path · отключены ${bypass.joinToString("/")}",
        routedId = endpoint.id,
        routeKey = key,
    )

    /** True when Android silences this recording client (API 29+). */
    override val silenced: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && recorder.activeRecordingConfiguration?.isClientSilenced == true

    override suspend fun read(target: ShortArray): Int {
        // Checked before reading so samples from another device are never returned; a null
        // routedDevice also counts as lost.
        if (recorder.routedDevice?.id != this.endpoint.id) throw AudioRouteLost("Маршрут записи изменился или устройство отключено.")
        // At most 20 ms of audio, trimmed to whole frames.
        val desired = min(target.size, format.rate / 50 * format.channels)
        // At 48000 Hz stereo the limit is 48000/50*2 = 1920 shorts. With a 1001-short target, 1001
        // - 1001 % 2 = 1000, so only whole frames are requested.
        val count = recorder.read(target, 0, desired - desired % format.channels, AudioRecord.READ_NON_BLOCKING)
        // Checked again after data arrives, because the route can change while the read runs.
        if (count > 0 && recorder.routedDevice?.id != this.endpoint.id) throw AudioRouteLost("USB-аудиомаршрут потерян.")
        return when {
            count == AudioRecord.ERROR_DEAD_OBJECT -> throw AudioRouteLost("Android потерял аудиопоток.")
            count < 0 -> throw IOException("AudioRecord вернул ошибку $count.")
            // Nothing is buffered yet, so it sleeps 8 ms to keep a polling caller from spinning
            // and reports zero samples.
            count == 0 -> { delay(8); 0 }
            else -> { if (count % format.channels != 0) throw IOException("AudioRecord вернул неполный PCM-кадр."); count }
        }
    }
    /**
     * A failure in stop is ignored so that the effects and the recorder are still released.
     */
    override fun close() { runCatching { recorder.stop() }
        effects.forEach { runCatching { it.release() } }
        recorder.release() }
}
