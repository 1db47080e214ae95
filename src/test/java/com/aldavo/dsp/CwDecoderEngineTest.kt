/*
 * Feeds CW audio keyed by CwAudio into CwDecoderEngine one sample at a time and joins the texts of
 * the tokens it emits. "CQ TEST" at 20 WPM must decode to the same text, with an estimated speed
 * between 18 and 22 WPM.
 */
package com.aldavo.dsp

import com.aldavo.CwAudio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CwDecoderEngineTest {
    private fun decode(text: String, wpm: Int, config: DecoderConfig = DecoderConfig()): Pair<String, CwDecoderEngine> {
        val tokens = mutableListOf<MorseToken>()
        val engine = CwDecoderEngine(config, { tokens += it })
        CwAudio.pcm(text, wpm).forEach(engine::push)
        engine.finish()
        return tokens.joinToString("") { it.text } to engine
    }

    @Test
    fun decodesKeyedTextWithItsSpeed() {
        val (text, engine) = decode("CQ TEST", 20)
        // trim drops any leading or trailing spaces that the decoder emits around the text.
        assertEquals("CQ TEST", text.trim())
        val wpm = engine.estimatedWpm
        assertTrue("wpm $wpm", wpm != null && wpm in 18..22)
    }

}
