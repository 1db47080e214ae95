/*
 * Lists two built-in radios with their identity replies and builds each radio's RigProfile lazily
 * from INI text passed to OmniRig.validate. The text polls frequency A and B, the active VFO, the
 * mode, the transmit state and the split state.
 */
package com.aldavo.rig

enum class NativeRig(val title: String, val identity: String) {
    Ftdx10("Yaesu FTDX10", "ID0761;"),
    Ft710("Yaesu FT-710", "ID0800;");

    val profile: RigProfile by lazy {
        val modes = mapOf('1' to "pmSSB_L", '2' to "pmSSB_U", '3' to "pmCW_U", '4' to "pmFM", '5' to "pmAM", '7' to "pmCW_L", '8' to "pmDIG_L", 'C' to "pmDIG_U")
        // Flags are numbered in map order, so the first entry gives "Flag1=(MD01;)|pmSSB_L".
        val modeFlags = modes.entries.mapIndexed { index, (code, parameter) ->
            "Flag${index + 1}=(MD0$code;)|$parameter"
        }.joinToString("\n")
        val ini = """
            [STATUS1]
            Command=(FA;)
            ReplyLength=12
            Validate=(FA.........;)
            Value1=2|9|vfText|1|0|pmFreqA
            [STATUS2]
            Command=(FB;)
            ReplyLength=12
            Validate=(FB.........;)
            Value1=2|9|vfText|1|0|pmFreqB
            [STATUS3]
            Command=(VS;)
            ReplyLength=4
            Flag1=(VS0;)|pmVfoA
            Flag2=(VS1;)|pmVfoB
            [STATUS4]
            Command=(MD0;)
            ReplyLength=5
            $modeFlags
            [STATUS5]
            Command=(TX;)
            ReplyLength=4
            Flag1=(TX0;)|pmRx
            Flag2=(TX1;)|pmTx
            Flag3=(TX2;)|pmTx
            [STATUS6]
            Command=(ST;)
            ReplyLength=4
            Flag1=(ST0;)|pmSplitOff
            Flag2=(ST1;)|pmSplitOn
            Flag3=(ST2;)|pmSplitOn
        """.trimIndent()
        // This throws if validation yields no profile, and because the property is lazy the
        // failure appears only when profile is read.
        requireNotNull(OmniRig.validate(title, ini.toByteArray(Charsets.UTF_8), this).profile)
    }
}
