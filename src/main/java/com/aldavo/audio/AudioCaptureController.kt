/*
 * Lists USB audio inputs, reports input hotplug, and opens a recording source for a chosen input.
 * For a WAV input, open wraps the given file. Otherwise it picks one AudioDeviceInfo, then tries
 * audio source, sample rate and channel combinations in turn until an AudioRecord starts and
 * Android routes it to that device. A failed attempt is stopped and released before the next one,
 * and the last failure decides the final exception. usbInputs and open share the devices filter,
 * so the ids and keys that usbInputs returns are the same ones open matches against.
 */
package com.aldavo.audio

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.aldavo.domain.AudioEndpoint
import com.aldavo.domain.AudioInput
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

class AudioCaptureController(private val context: Context) {
    /**
     * The non-null assertion makes construction throw if the service lookup returns null.
     */
    private val manager = context.getSystemService(AudioManager::class.java)!!

    fun usbInputs(): List<AudioEndpoint> = devices(AudioInput.Usb)
        .map { AudioEndpoint(it.id, it.productName.toString(), it.persistentKey()) }

    /**
     * onChange runs on the main thread for both additions and removals, without saying which
     * device changed; it keeps firing until the returned handle is closed.
     */
    fun watch(onChange: () -> Unit): AutoCloseable {
        val callback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<AudioDeviceInfo>) = onChange()
            override fun onAudioDevicesRemoved(removedDevices: Array<AudioDeviceInfo>) = onChange()
        }
        manager.registerAudioDeviceCallback(callback, Handler(Looper.getMainLooper()))
        return AutoCloseable { manager.unregisterAudioDeviceCallback(callback) }
    }

    /**
     * A USB device must be identified without ambiguity: several candidates with no id or key
     * match throw NoAudioDevice instead of taking the first one. The microphone input simply takes
     * the first built-in mic.
     */
    suspend fun open(input: AudioInput, usbId: Int?, uri: Uri?, usbKey: String? = null): AudioSource {
        if (input == AudioInput.Wav) {
            return WavSource(context, requireNotNull(uri) { "Выберите WAV-файл" })
        }
        val choices = devices(input)
        val preferred = when {
            input == AudioInput.Usb && usbId != null -> choices.firstOrNull {
                it.id == usbId && (usbKey == null || it.persistentKey() == usbKey)
            } ?: usbKey?.let { key -> choices.singleOrNull { it.persistentKey() == key } }
            input == AudioInput.Usb && usbKey != null -> choices.singleOrNull { it.persistentKey() == usbKey }
            input == AudioInput.Usb -> choices.singleOrNull()
            else -> choices.firstOrNull()
        } ?: throw NoAudioDevice(
            if (input == AudioInput.Usb) {
                if (choices.isEmpty()) "USB Audio недоступно. Можно выбрать микрофон или WAV."
                else "Выберите конкретный вход USB Audio в настройках DSP."
            } else {
                "Встроенный микрофон недоступен."
            },
        )
        // UNPROCESSED is tried only when the platform reports this property as "true"; otherwise
        // attempts start at VOICE_RECOGNITION.
        val forceLegacy = manager.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) != "true"
        val sources = buildList {
            if (!forceLegacy) add(MediaRecorder.AudioSource.UNPROCESSED to "UNPROCESSED")
            add(MediaRecorder.AudioSource.VOICE_RECOGNITION to "VOICE_RECOGNITION")
            add(MediaRecorder.AudioSource.MIC to "MIC")
        }
        // Only USB devices contribute their own rates. For profile [44100, 96000], common rates
        // give [44100], then appending gives [44100, 96000, 48000, 44100], and distinct gives
        // [44100, 96000, 48000]. An empty profile gives [48000, 44100].
        val profile = preferred.takeIf { input == AudioInput.Usb }?.sampleRates?.toList().orEmpty()
        // Common rates the device supports first, then the device's own rates, then the common rates as a fallback.
        val rateCandidates = (listOf(48_000, 44_100).filter { profile.isEmpty() || it in profile } + profile + listOf(48_000, 44_100))
            .filter { it in 8_000..192_000 }.distinct()
        // sortedBy is stable, so a device that lists only 2 gets [2, 1]; if it lists both or
        // neither, mono comes first.
        val channelCandidates = listOf(1, 2).sortedBy { if (it !in preferred.channelCounts) 1 else 0 }
        var failure: Throwable? = null
        for ((source, sourceName) in sources) {
            for (sampleRate in rateCandidates) {
                for (channels in channelCandidates) {
                    // Cancellation is checked before each attempt, so a cancelled caller stops the
                    // search early.
                    currentCoroutineContext().ensureActive()
                    val mask = if (channels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
                    val minimum = AudioRecord.getMinBufferSize(sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT)
                    // A non-positive minimum marks this rate and mask as unsupported, so the
                    // combination is skipped without building a recorder.
                    if (minimum <= 0) continue
                    val attempt = try {
                        // The buffer is the larger of twice the minimum and 0.2 s of 16-bit audio,
                        // e.g. 48000 Hz stereo gives 48000*2*2/5 = 38400 bytes.
                        AudioRecord.Builder()
                            .setAudioSource(source)
                            .setAudioFormat(AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(sampleRate)
                                .setChannelMask(mask)
                                .build())
                            .setBufferSizeInBytes(maxOf(minimum * 2, sampleRate * channels * 2 / 5))
                            .build()
                    } catch (error: IllegalArgumentException) {
                        // No recorder exists yet, so there is nothing to release; only the error
                        // is kept.
                        failure = error
                        continue
                    } catch (error: UnsupportedOperationException) {
                        failure = error
                        continue
                    }
                    try {
                        // A failed check throws IllegalStateException, which is handled like a
                        // failed start further down.
                        check(attempt.state == AudioRecord.STATE_INITIALIZED)
                        if (!attempt.setPreferredDevice(preferred)) {
                            throw AudioRouteLost("Android отклонил выбранный аудиовход.")
                        }
                        attempt.startRecording()
                        check(attempt.recordingState == AudioRecord.RECORDSTATE_RECORDING)
                        var routed: AudioDeviceInfo? = attempt.routedDevice
                        // The buffer holds 20 ms of samples, e.g. 48000 Hz stereo gives 1920
                        // shorts, and is only made for USB while no route is reported.
                        val warmup = if (input == AudioInput.Usb && routed == null) {
                            ShortArray(sampleRate * channels / 50)
                        } else {
                            null
                        }
                        // Wait briefly for Android to route the recording to the preferred device;
                        // reading keeps an unrouted USB stream moving meanwhile.
                        repeat(6) {
                            // Once the route matches, the later iterations also return here
                            // without delaying, so the whole wait is at most six 40 ms pauses.
                            if (routed?.id == preferred.id) return@repeat
                            if (routed == null && warmup != null) {
                                // This read never blocks, and its result is ignored.
                                attempt.read(warmup, 0, warmup.size, AudioRecord.READ_NON_BLOCKING)
                            }
                            delay(40)
                            routed = attempt.routedDevice
                        }
                        if (routed?.id != preferred.id) {
                            throw AudioRouteLost("Android направил запись на другой вход. Выберите источник снова.")
                        }
                        // The key is kept only if no other candidate shares it; otherwise it is
                        // null.
                        return RecordSource(
                            recorder = attempt,
                            endpoint = preferred,
                            source = input,
                            path = sourceName,
                            key = preferred.persistentKey().takeIf { key ->
                                choices.count { it.persistentKey() == key } == 1
                            },
                        )
                    } catch (error: IllegalStateException) {
                        // Start and routing failures fall through to stop and release below, then
                        // move on to the next combination.
                        failure = error
                    } catch (error: AudioRouteLost) {
                        failure = error
                    } catch (error: Throwable) {
                        // Any other error, including cancellation thrown by delay, releases the
                        // recorder and ends the search.
                        runCatching { attempt.stop() }
                        attempt.release()
                        throw error
                    }
                    runCatching { attempt.stop() }
                    attempt.release()
                }
            }
        }
        // Only the last recorded failure counts. If every combination was skipped at the minimum
        // check, failure stays null and the IOException has no cause.
        if (failure is AudioRouteLost) throw failure
        throw IOException("Не удалось запустить AudioRecord. Проверьте доступ к аудиовходу и другие приложения.", failure)
    }

    /**
     * Devices are filtered by type on each call, and the Wav input always yields an empty list.
     */
    private fun devices(input: AudioInput): List<AudioDeviceInfo> = manager.getDevices(AudioManager.GET_DEVICES_INPUTS)
        .filter {
            when (input) {
                AudioInput.Microphone -> it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC
                AudioInput.Usb -> it.type in setOf(
                    AudioDeviceInfo.TYPE_USB_DEVICE,
                    AudioDeviceInfo.TYPE_USB_HEADSET,
                    AudioDeviceInfo.TYPE_USB_ACCESSORY,
                )
                AudioInput.Wav -> false
            }
        }
}
