/*
 * Keeps the decoder settings, a QSO draft and an RF calibration in one Preferences DataStore, and
 * rebuilds DecoderSettings from it as a Flow. Each read starts from a default DecoderSettings and
 * replaces only fields whose stored value parses and passes its range or membership check. save
 * writes the whole settings object in one edit. The operator profile is split in two: the callsign
 * under its own key and the other fields as a JSON object, which migrateOperatorDetails fills once
 * from an older source. The QSO draft has its own key, so saving settings never touches it.
 */
package com.aldavo.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.aldavo.domain.AiModel
import com.aldavo.domain.AudioInput
import com.aldavo.domain.CwVocabulary
import com.aldavo.domain.DecoderMode
import com.aldavo.domain.DecoderSettings
import com.aldavo.domain.FilterBandColor
import com.aldavo.domain.Macros
import com.aldavo.domain.OperatorProfile
import com.aldavo.domain.QsoDraft
import com.aldavo.domain.SpectrumRange
import com.aldavo.domain.WaterfallPalette
import com.aldavo.domain.WaterfallSpeed
import com.aldavo.dsp.MorseScript
import com.aldavo.rig.CwDisplay
import com.aldavo.rig.CwSideband
import com.aldavo.rig.RfCalibration
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * The preferencesDataStore delegate gives one DataStore per process for this file name, so every
 * SettingsStore built from any Context shares the same data.
 */
val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "cw_settings")

class SettingsStore(context: Context) {

    // These string names are the persisted identifiers; renaming one leaves its old value unread,
    // and the setting falls back to its default.
    private object Key {
        val input = stringPreferencesKey("input")
        val range = stringPreferencesKey("range")
        val contrast = intPreferencesKey("contrast")
        val threshold = intPreferencesKey("threshold")
        val bandwidth = intPreferencesKey("bandwidth")
        val autoTone = booleanPreferencesKey("auto_tone")
        val manualTone = intPreferencesKey("manual_tone")
        val autoWpm = booleanPreferencesKey("auto_wpm")
        val manualWpm = intPreferencesKey("manual_wpm")
        val radio = stringPreferencesKey("radio_profile")
        val macro = stringPreferencesKey("macro_profile")
        val myCall = stringPreferencesKey("my_call")
        val rstTx = stringPreferencesKey("default_rst_tx")
        val rstRx = stringPreferencesKey("default_rst_rx")
        val operatorDetails = stringPreferencesKey("operator_details")
        val script = stringPreferencesKey("rx_script")
        val filterBandColor = stringPreferencesKey("filter_band_color")
        val qso = stringPreferencesKey("qso_draft")
        val usb = stringPreferencesKey("usb_audio_preference")
        val rf = booleanPreferencesKey("rf_axis")
        val calibration = stringPreferencesKey("rf_calibration")
        val aiModel = stringPreferencesKey("ai_model")
        val decoderMode = stringPreferencesKey("decoder_mode")
        val cwWords = stringPreferencesKey("cw_words")
        val waterfallPalette = stringPreferencesKey("waterfall_palette")
        val waterfallSpeed = stringPreferencesKey("waterfall_speed")
    }

    private val store = context.settingsDataStore

    // Read errors fall back to empty preferences; stored values are validated against the defaults.
    val values: Flow<DecoderSettings> = store.data.catch {
        // Only IOException is swallowed; any other failure still reaches the collector.
        if (it is IOException) emit(emptyPreferences()) else throw it
    }.map { p ->
        DecoderSettings().run {
            // Enum fields match the stored name exactly, so an unknown name keeps the default.
            // Numbers are clamped or checked: a stored contrast of 150 reads as 100, manualWpm 3
            // reads as 5, and bandwidth 300 is not in {100, 200, 400}, so the default is kept.
            // preferRfAxis defaults to true here, not to the DecoderSettings value. usbPreference
            // and rfCalibration stay null when absent or undecodable. The operator is always
            // built, with empty strings if nothing is stored.
            copy(
                input = p[Key.input]?.let { name -> AudioInput.entries.find { it.name == name } } ?: input,
                range = p[Key.range]?.let { name -> SpectrumRange.entries.find { it.name == name } } ?: range,
                contrast = p[Key.contrast]?.coerceIn(0, 100) ?: contrast,
                threshold = p[Key.threshold]?.coerceIn(0, 100) ?: threshold,
                bandwidth = p[Key.bandwidth]?.takeIf { it in setOf(100, 200, 400) } ?: bandwidth,
                autoTone = p[Key.autoTone] ?: autoTone,
                manualTone = p[Key.manualTone]?.coerceIn(SpectrumRange.Full.frequencies) ?: manualTone,
                autoWpm = p[Key.autoWpm] ?: autoWpm,
                manualWpm = p[Key.manualWpm]?.coerceIn(5, 50) ?: manualWpm,
                radioProfile = p[Key.radio] ?: radioProfile,
                macroProfile = p[Key.macro]?.takeIf { it in Macros.profiles } ?: macroProfile,
                operator = decodeOperator(p[Key.myCall].orEmpty(), p[Key.operatorDetails]),
                defaultRstTx = p[Key.rstTx] ?: defaultRstTx,
                defaultRstRx = p[Key.rstRx] ?: defaultRstRx,
                script = p[Key.script]?.let { name -> MorseScript.entries.find { it.name == name } } ?: script,
                filterBandColor = p[Key.filterBandColor]?.let { name -> FilterBandColor.entries.find { it.name == name } } ?: filterBandColor,
                usbPreference = p[Key.usb],
                preferRfAxis = p[Key.rf] ?: true,
                rfCalibration = p[Key.calibration]?.let(::decodeCalibration),
                aiModel = p[Key.aiModel]?.let { name -> AiModel.entries.find { it.name == name } } ?: aiModel,
                decoderMode = p[Key.decoderMode]?.let { name -> DecoderMode.entries.find { it.name == name } } ?: decoderMode,
                cwWords = p[Key.cwWords]?.let(::decodeWords) ?: cwWords,
                waterfallPalette = p[Key.waterfallPalette]?.let { name -> WaterfallPalette.entries.find { it.name == name } } ?: waterfallPalette,
                waterfallSpeed = p[Key.waterfallSpeed]?.let { name -> WaterfallSpeed.entries.find { it.name == name } } ?: waterfallSpeed,
            )
        }
    }

    // Writes every setting inside one edit, so collectors of values see the new state as a single
    // update.
    suspend fun save(value: DecoderSettings) {
        store.edit { p ->
            p[Key.input] = value.input.name
            p[Key.range] = value.range.name
            p[Key.contrast] = value.contrast
            p[Key.threshold] = value.threshold
            p[Key.bandwidth] = value.bandwidth
            p[Key.aiModel] = value.aiModel.name
            p[Key.decoderMode] = value.decoderMode.name
            // Stored as a JSON array of the raw words; normalization and de-duplication happen
            // only when values reads them back.
            p[Key.cwWords] = JSONArray(value.cwWords).toString()
            p[Key.waterfallPalette] = value.waterfallPalette.name
            p[Key.waterfallSpeed] = value.waterfallSpeed.name
            p[Key.autoTone] = value.autoTone
            p[Key.manualTone] = value.manualTone
            p[Key.autoWpm] = value.autoWpm
            p[Key.manualWpm] = value.manualWpm
            p[Key.radio] = value.radioProfile
            p[Key.macro] = value.macroProfile
            // The callsign goes under its own key apart from the operator JSON. decodeOperator
            // joins the two again on read.
            p[Key.myCall] = value.operator.callsign
            p[Key.rstTx] = value.defaultRstTx
            p[Key.rstRx] = value.defaultRstRx
            p[Key.operatorDetails] = encodeOperator(value.operator)
            p[Key.script] = value.script.name
            p[Key.filterBandColor] = value.filterBandColor.name
            // A null preference removes the key instead of leaving an old one, so the next read
            // gives null again.
            value.usbPreference?.let { p[Key.usb] = it } ?: p.remove(Key.usb)
            p[Key.rf] = value.preferRfAxis
            // Same removal rule as usbPreference: clearing the calibration deletes its JSON, and
            // values then reads null.
            value.rfCalibration?.let { p[Key.calibration] = encodeCalibration(it) } ?: p.remove(Key.calibration)
        }
    }

    // Quick check outside the edit, so legacyOperator is not called once details already exist.
    internal suspend fun migrateOperatorDetails(legacyOperator: suspend () -> OperatorProfile?) {
        if (store.data.first()[Key.operatorDetails] != null) return
        // A null legacy profile still writes an empty OperatorProfile, so the migration will not
        // run again.
        val operator = legacyOperator() ?: OperatorProfile()
        store.edit { p ->
            if (p[Key.operatorDetails] == null) {
                // A callsign already stored is kept. Only a missing one is taken from the legacy
                // profile.
                if (p[Key.myCall] == null) p[Key.myCall] = operator.callsign
                p[Key.operatorDetails] = encodeOperator(operator)
            }
        }
    }

    // The callsign is left out here because it has its own key. Field names must match those read
    // in decodeOperator.
    private fun encodeOperator(operator: OperatorProfile): String =
        JSONObject()
            .put("name", operator.name)
            .put("qth", operator.qth)
            .put("rig", operator.rig)
            .put("antenna", operator.antenna)
            .toString()

    private fun decodeOperator(call: String, raw: String?): OperatorProfile {
        // Missing or malformed JSON gives null details, and each field then becomes an empty
        // string through orEmpty.
        val details = raw?.let { runCatching { JSONObject(it) }.getOrNull() }
        return OperatorProfile(
            callsign = call,
            name = details?.optString("name").orEmpty(),
            qth = details?.optString("qth").orEmpty(),
            rig = details?.optString("rig").orEmpty(),
            antenna = details?.optString("antenna").orEmpty(),
        )
    }

    // Any failure in parsing or reading elements makes the whole list null, so values keeps the
    // default cwWords.
    private fun decodeWords(raw: String): List<String>? = runCatching {
        // Words that CwVocabulary.normalize maps to null are dropped. distinct runs after
        // normalization, so two spellings that normalize the same keep only the first.
        val json = JSONArray(raw)
        (0 until json.length()).mapNotNull { index -> CwVocabulary.normalize(json.getString(index)) }.distinct()
    }.getOrNull()

    suspend fun readDraft(): QsoDraft {
        // With no stored draft, an empty QsoDraft is returned.
        val raw = store.data.first()[Key.qso] ?: return QsoDraft()
        val json = JSONObject(raw)
        // A missing "values" object reads as an empty map.
        val values = json.optJSONObject("values") ?: JSONObject()
        return QsoDraft(
            callsign = json.optString("call"),
            lastRx = json.optString("lastRx"),
            rfHz = json.optLong("rfHz").takeIf { it > 0 },
            rstRx = json.optString("rstRx"),
            rstTx = json.optString("rstTx"),
            values = values.keys().asSequence().associateWith(values::getString),
        )
    }

    suspend fun saveDraft(draft: QsoDraft) {
        // put with a null rfHz removes that key, so readDraft later sees 0 and returns null for
        // rfHz.
        val value = JSONObject()
            .put("call", draft.callsign)
            .put("lastRx", draft.lastRx)
            .put("rfHz", draft.rfHz)
            .put("rstRx", draft.rstRx)
            .put("rstTx", draft.rstTx)
            .put("values", JSONObject(draft.values))
        // Only the draft key changes; the settings keys in the same store are left as they are.
        store.edit { p -> p[Key.qso] = value.toString() }
    }

    // The JSON names "pitch", "rit" and "offset" differ from the property names and must match
    // decodeCalibration. Enums are stored by name.
    private fun encodeCalibration(value: RfCalibration): String =
        JSONObject()
            .put("rig", value.rig)
            .put("route", value.route)
            .put("vfo", value.vfo)
            .put("sideband", value.sideband.name)
            .put("display", value.display.name)
            .put("pitch", value.pitchHz)
            .put("rit", value.ritHz)
            .put("offset", value.offsetHz)
            .put("revision", value.revision)
            .toString()

    // Every field is required: a missing key, a wrong type or an unknown enum name in valueOf
    // makes the result null, and values then reports no calibration.
    private fun decodeCalibration(raw: String): RfCalibration? = runCatching {
        val json = JSONObject(raw)
        RfCalibration(
            rig = json.getString("rig"),
            route = json.getString("route"),
            vfo = json.getString("vfo"),
            sideband = CwSideband.valueOf(json.getString("sideband")),
            display = CwDisplay.valueOf(json.getString("display")),
            pitchHz = json.getInt("pitch"),
            ritHz = json.getInt("rit"),
            offsetHz = json.getLong("offset"),
            revision = json.getLong("revision"),
        )
    }.getOrNull()
}
