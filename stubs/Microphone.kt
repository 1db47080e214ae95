// Stands in for the microphone (a device): the built-in microphone in AudioManager's inputs (and, on
// request, a USB Audio interface such as a radio's sound card, which hears the same), and
// AudioRecord routed to the device the app asks for (Robolectric's own AudioRecord shadow routes
// nowhere, so capture would end in AudioRouteLost). It feeds the samples of a WAV file (PCM16, first
// channel, at the rate the app records at) paced in real time, then silence. Registered as a
// shadow: @Config(shadows = [Microphone::class]); the host calls install().
package com.aldavo

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import com.aldavo.dsp.WavPcm16
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

@Implements(AudioRecord::class)
class Microphone {
    @RealObject
    private lateinit var record: AudioRecord
    private var routed: AudioDeviceInfo? = null
    private var started = 0L
    private var fed = 0L

    @Implementation
    fun setPreferredDevice(device: AudioDeviceInfo?): Boolean {
        routed = device
        return true
    }

    @Implementation
    fun getRoutedDevice(): AudioDeviceInfo? = routed

    /** Never silenced by the system (Robolectric keeps no recording configurations). */
    @Implementation
    fun getActiveRecordingConfiguration(): AudioRecordingConfiguration? = null

    @Implementation
    protected fun native_start(syncEvent: Int, sessionId: Int): Int {
        started = System.nanoTime()
        fed = 0
        return AudioRecord.SUCCESS
    }

    @Implementation
    protected fun native_read_in_short_array(buffer: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
        val channels = record.channelCount
        val due = (System.nanoTime() - started) / 1000 * record.sampleRate / 1_000_000 - fed
        val frames = minOf(size / channels.toLong(), due).toInt()
        for (frame in 0 until frames) {
            val at = ((fed + frame) * rate / record.sampleRate).toInt()
            buffer.fill(if (at < samples.size) samples[at] else 0, offset + frame * channels, offset + (frame + 1) * channels)
        }
        fed += frames
        return frames * channels
    }

    companion object {
        private var samples = ShortArray(0)
        private var rate = 48_000

        @JvmStatic
        @Implementation
        protected fun native_get_min_buff_size(sampleRate: Int, channels: Int, format: Int): Int = sampleRate / 10 * channels * 2

        /** Adds the built-in microphone to AudioManager's inputs; [wav] is what it hears (none: silence). */
        fun install(wav: File?) {
            shadowOf(manager()).setInputDevices(listOf(input(0x80000004.toInt(), 0, null)))
            samples = ShortArray(0)
            wav ?: return
            val reader = WavPcm16(wav.inputStream().buffered())
            val all = ShortArray(wav.length().toInt() / 2)
            var count = 0
            val chunk = ShortArray(4096)
            while (true) {
                val read = reader.read(chunk).takeIf { it > 0 } ?: break
                for (i in 0 until read step reader.channels) all[count++] = chunk[i]
            }
            rate = reader.sampleRate
            samples = all.copyOf(count)
        }

        /** Plugs in a USB Audio interface (AudioSystem.DEVICE_IN_USB_DEVICE) beside the microphone. */
        fun plugUsb() {
            val manager = manager()
            shadowOf(manager).setInputDevices(manager.getDevices(AudioManager.GET_DEVICES_INPUTS).toList() + input(0x80001000.toInt(), 1, "USB Audio CODEC"))
        }

        private fun manager() = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager

        private fun input(type: Int, id: Int, name: String?): AudioDeviceInfo {
            val device = AudioDeviceInfoBuilder.newBuilder().build()
            // The builder maps types to output devices only and leaves the capabilities empty: the
            // port gets the input type itself (an AudioSystem.DEVICE_IN_ code), a name and a phone's.
            val port = ReflectionHelpers.getField<Any>(device, "mPort")
            ReflectionHelpers.setField(port, "mType", type)
            ReflectionHelpers.setField(port, "mName", name)
            ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
            ReflectionHelpers.setField(port, "mSamplingRates", intArrayOf(48_000, 44_100))
            ReflectionHelpers.setField(port, "mChannelMasks", intArrayOf(AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO))
            ReflectionHelpers.setField(port, "mChannelIndexMasks", IntArray(0))
            ReflectionHelpers.setField(port, "mFormats", intArrayOf(AudioFormat.ENCODING_PCM_16BIT))
            return device
        }
    }
}
