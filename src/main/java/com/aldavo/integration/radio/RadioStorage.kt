/*
 * Stores rig profiles: NativeRig built-ins plus imported OmniRig INI files. An import goes through
 * preview, which reads and validates the picked file, then save, which writes its bytes as Base64
 * JSON in a file named by their SHA-256 digest. profiles lists the built-ins first, then the saved
 * files that still validate. Serial settings, USB bindings and the selected id share one
 * SharedPreferences file.
 */
package com.aldavo.integration.radio

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.OpenableColumns
import android.util.AtomicFile
import android.util.Base64
import com.aldavo.rig.NativeRig
import com.aldavo.rig.OmniRig
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.security.MessageDigest

class RadioStorage(private val context: Context) {
    private val folder = File(context.noBackupFilesDir, "rig_profiles")
    private val prefs = context.getSharedPreferences("radio_phase2", Context.MODE_PRIVATE)
    val builtIns = NativeRig.entries.map { ProfileChoice(it.name, it.title, it.profile, it) }

    fun profiles(): List<ProfileChoice> {
        // Saved profiles are stored as <sha256 hex>.json; unreadable or invalid ones are skipped
        val saved = (folder.listFiles() ?: emptyArray()).filter { it.name.matches(Regex("[a-f0-9]{64}\\.json")) }.sortedBy { it.name }.mapNotNull { file ->
            runCatching {
                val root = JSONObject(String(AtomicFile(file).readFully(), Charsets.UTF_8))
                // Files are validated again on every listing, and a null profile or any thrown
                // exception drops the file from the list.
                OmniRig.validate(root.getString("name"), Base64.decode(root.getString("ini"), Base64.NO_WRAP)).profile?.let {
                    ProfileChoice(file.nameWithoutExtension, root.getString("name"), it)
                }
            }.getOrNull()
        }
        return builtIns + saved
    }

    fun preview(uri: Uri): ProfilePreview {
        val cursor = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        // When the provider returns no display name, this falls back to the text after the last
        // '/' of the URI's last path segment.
        val name = cursor?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment?.substringAfterLast('/')
        if (name == null || !name.endsWith(".ini", true)) throw IOException("Выберите файл .ini")
        // Reads at most 65537 bytes of the file
        val raw = context.contentResolver.openInputStream(uri)?.use { input -> ByteArray(65_537).let { buffer -> var total = 0; while (total < buffer.size) { val read = input.read(buffer, total, buffer.size - total); if (read <= 0) break; total += read }; buffer.copyOf(total) } } ?: throw IOException("Не удалось открыть INI")
        // For example " IC-7300 .ini" gives "IC-7300", names keep at most 80 characters, and a
        // blank result becomes "OmniRig".
        val model = name.dropLast(4).trim().take(80).ifBlank { "OmniRig" }
        return ProfilePreview(model, raw, OmniRig.validate(model, raw))
    }

    fun save(preview: ProfilePreview): String {
        requireNotNull(preview.result.profile)
        // The id is the 64-character lowercase hex SHA-256 of the raw INI bytes.
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(preview.raw).joinToString("") { "%02x".format(it) }
        val target = File(folder, "$fingerprint.json")
        // Importing identical bytes again returns the existing id before the 32-file limit is
        // checked.
        if (target.exists()) return fingerprint
        if ((folder.listFiles { file -> file.extension == "json" }?.size ?: 0) >= 32) throw IOException("Максимум 32 INI-профиля")
        val atomic = AtomicFile(target)
        // AtomicFile writes aside, then finishWrite commits and failWrite discards, so a failed
        // write leaves no partial profile.
        val stream = atomic.startWrite()
        try {
            stream.write(JSONObject().put("name", preview.name).put("ini", Base64.encodeToString(preview.raw, Base64.NO_WRAP)).toString().toByteArray())
            atomic.finishWrite(stream)
        } catch (e: Exception) {
            atomic.failWrite(stream); throw e
        }
        return fingerprint
    }

    /**
     * This also drops the profile's serial settings and USB binding, and built-in ids fail the
     * 64-hex check and throw.
     */
    fun delete(id: String) { require(id.matches(Regex("[a-f0-9]{64}"))); AtomicFile(File(folder, "$id.json")).delete(); prefs.edit().remove("binding:$id").remove("serial:$id").apply() }
    var selected: String?
        get() = prefs.getString("profile", null)
        set(value) { prefs.edit().putString("profile", value).apply() }

    /**
     * Any parse failure, including an unknown parity name, returns the default SerialConfig, and a
     * single missing key takes the default shown for it.
     */
    fun config(id: String): SerialConfig = runCatching {
        val root = JSONObject(prefs.getString("serial:$id", "{}") ?: "")
        SerialConfig(root.optInt("baud", 38400), root.optInt("bits", 8), root.optInt("stop", 1), SerialParity.valueOf(root.optString("parity", "None")), root.optLong("timeout", 750), root.optLong("poll", 750))
    }.getOrDefault(SerialConfig())
    /**
     * Saving serial settings also clears that profile's stored USB binding.
     */
    fun saveConfig(id: String, config: SerialConfig) = prefs.edit().putString("serial:$id", JSONObject().put("baud", config.baud).put("bits", config.bits).put("stop", config.stop).put("parity", config.parity.name).put("timeout", config.timeout).put("poll", config.poll).toString()).remove("binding:$id").apply()

    fun binding(id: String): UsbBinding? = prefs.getString("binding:$id", null)?.let {
        // An empty stored serial reads back as null, matching rememberBinding, which writes null
        // as an empty string.
        runCatching { JSONObject(it).let { item -> UsbBinding(item.getInt("vid"), item.getInt("pid"), item.getInt("iface"), item.optString("serial").ifEmpty { null }) } }.getOrNull()
    }
    fun rememberBinding(id: String, binding: UsbBinding) = prefs.edit().putString("binding:$id", JSONObject().put("vid", binding.vid).put("pid", binding.pid).put("iface", binding.iface).put("serial", binding.serial ?: "").toString()).apply()
    fun forgetBinding(id: String) = prefs.edit().remove("binding:$id").apply()
}
