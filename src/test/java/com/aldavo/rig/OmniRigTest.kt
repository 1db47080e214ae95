/*
 * Calls OmniRig.validate directly on INI bytes. A profile with a frequency section is accepted,
 * and its commands come back in section order. A mode-only profile gives no profile and an error
 * diagnostic.
 */
package com.aldavo.rig

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OmniRigTest {
    private val ini = """
        [RIG]
        author=Test
        [STATUS1]
        Command=(FA;)
        ReplyLength=14
        Validate=(FA...........;)
        Value1=2|11|vfText|1|0|pmFreqA
        [STATUS2]
        Command=(MD;)
        ReplyLength=4
        Flag1=(MD3;)|pmCW_U
        Flag2=(MD7;)|pmCW_L
    """.trimIndent()

    @Test
    fun acceptsProfileAndReadsItsFrequencyCommand() {
        val profile = OmniRig.validate("test.ini", ini.toByteArray()).profile!!
        assertEquals(listOf("FA;", "MD;"), profile.commands)
        // Capability names come back lowercased: pmFreqA in the INI is found as "pmfreqa".
        assertTrue("pmfreqa" in profile.capabilities)
        assertEquals("Test", profile.author)
    }

    @Test
    fun rejectsProfileWithoutFrequency() {
        // Without a STATUS section reading pmFreqA, validation yields diagnostics but no profile.
        val check = OmniRig.validate("mode.ini", "[STATUS2]\nCommand=(MD;)\nReplyLength=4\nFlag1=(MD3;)|pmCW_U".toByteArray())
        assertNull(check.profile)
        assertTrue(check.diagnostics.any { it.error })
    }
}
