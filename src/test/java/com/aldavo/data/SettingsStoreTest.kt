/*
 * Round-trips a DecoderSettings through SettingsStore: it sets input, contrast, bandwidth, manual
 * speed, an operator profile, a USB preference and a word list, saves it, and expects the first
 * value of the values flow to equal it.
 */
package com.aldavo.data

import com.aldavo.domain.AudioInput
import com.aldavo.domain.DecoderSettings
import com.aldavo.domain.OperatorProfile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    @Test
    fun savedSettingsReadBack() = runBlocking {
        val store = SettingsStore(RuntimeEnvironment.getApplication())
        val settings = DecoderSettings(input = AudioInput.Usb, contrast = 40, bandwidth = 400, manualWpm = 30,
            operator = OperatorProfile(callsign = "R1ABC", name = "Ivan"), usbPreference = "key", cwWords = listOf("TEST"))
        store.save(settings)
        assertEquals(settings, store.values.first())
    }
}
