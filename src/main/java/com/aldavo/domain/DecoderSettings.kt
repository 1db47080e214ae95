/*
 * Holds the decoder, display, rig and logging preferences as one immutable value with defaults. It
 * derives two things from them: a DecoderConfig for the signal pipeline, and RST and operator
 * defaults for a QSO draft.
 */
package com.aldavo.domain

import com.aldavo.dsp.DecoderConfig
import com.aldavo.dsp.MorseScript
import com.aldavo.rig.RfCalibration

data class DecoderSettings(
    val input: AudioInput = AudioInput.Microphone,
    val range: SpectrumRange = SpectrumRange.Cw,
    val contrast: Int = 65,
    val threshold: Int = 55,
    val bandwidth: Int = 200,
    val autoTone: Boolean = true,
    val manualTone: Int = 650,
    val autoWpm: Boolean = true,
    val manualWpm: Int = 22,
    val radioProfile: String = "Yaesu FTDX10",
    val macroProfile: String = "Standard",
    val operator: OperatorProfile = OperatorProfile(),
    val script: MorseScript = MorseScript.Latin,
    val filterBandColor: FilterBandColor = FilterBandColor.Amber,
    val usbPreference: String? = null,
    val preferRfAxis: Boolean = true,
    val rfCalibration: RfCalibration? = null,
    val aiModel: AiModel = AiModel.DeepCW,
    val decoderMode: DecoderMode = DecoderMode.AUTO,
    val cwWords: List<String> = CwVocabulary.defaults,
    val waterfallPalette: WaterfallPalette = WaterfallPalette.Thermal,
    val waterfallSpeed: WaterfallSpeed = WaterfallSpeed.Fast,
    val defaultRstTx: String = "5NN",
    val defaultRstRx: String = "5NN"
) {
    /** Применяет оператора и дефолты RST к черновику связи. */
    fun applyQsoDefaults(draft: QsoDraft): QsoDraft {
        // The operator is applied first. The blank checks below still read the incoming draft, so
        // "" or "  " becomes "5NN" by default, while a typed value is kept.
        val withOperator = operator.applyTo(draft)
        return withOperator.copy(
            rstTx = draft.rstTx.ifBlank { defaultRstTx },
            rstRx = draft.rstRx.ifBlank { defaultRstRx }
        )
    }

    /**
     * Arguments are positional, so their order must match DecoderConfig. A null tone or WPM means
     * automatic. A manual tone is clamped into the Full range, and the frequency bounds are always
     * Full, whatever `range` holds.
     */
    fun config(): DecoderConfig = DecoderConfig(
        if (autoTone) null else manualTone.coerceIn(SpectrumRange.Full.frequencies),
        if (autoWpm) null else manualWpm,
        bandwidth,
        SpectrumRange.Full.low,
        SpectrumRange.Full.high,
        threshold,
        script,
        input == AudioInput.Microphone
    )
}
