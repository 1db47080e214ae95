// Stands in for the logging app (another program, package com.qsllog, or com.qsllog.dxqa for the
// QA build): its exported com.qsllog.QsoImportActivity, registered with Robolectric's package
// manager. It decodes the import request (action com.qsllog.action.IMPORT_CW_QSO_V1, extra
// com.qsllog.extra.CW_QSO_V1), keeps the QSOs it imports and gives them ids, answers Imported or
// Rejected, and opens a QSO in its log (com.qsllog.action.OPEN_CW_QSO_V1). The host (Host) routes
// the app's intents here.
package com.aldavo

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class LoggingApp {
    /** An imported QSO: the id the log gave it and the request's fields. */
    data class Qso(val id: Long, val fields: Map<String, Any?>)

    val imported = mutableListOf<Qso>()
    /** The log ids the app asked to open. */
    val opened = mutableListOf<Long>()
    /** False stands for a log that refuses imports: every request is Rejected. */
    var accepting = true

    fun install() {
        val manager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        PACKAGES.forEach { pkg ->
            val app = ApplicationInfo().apply { packageName = pkg }
            manager.installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = app
                activities = arrayOf(ActivityInfo().apply {
                    name = "com.qsllog.QsoImportActivity"
                    packageName = pkg
                    exported = true
                    enabled = true
                    applicationInfo = app
                })
            })
        }
    }

    /** Answers one intent of the app: the result code and data the app receives. */
    fun handle(intent: Intent): Pair<Int, Intent?> {
        val request = intent.getBundleExtra(EXTRA) ?: return Activity.RESULT_CANCELED to null
        val fields = request.keySet().associateWith { @Suppress("DEPRECATION") request.get(it) }
        if (intent.action == "com.qsllog.action.OPEN_CW_QSO_V1") {
            val id = fields["targetQsoId"] as? Long
            if (id == null || imported.none { it.id == id }) return Activity.RESULT_CANCELED to null
            opened += id
            return Activity.RESULT_OK to null
        }
        val valid = fields["schemaVersion"] == 1 && fields["mode"] == "CW" &&
            listOf("sourceApp", "sourceQsoId", "attemptId", "callsign", "timeOrigin").all { fields[it] is String } &&
            listOf("createdAtUtc", "startedAtUtc").all { fields[it] is Long }
        val answer = Bundle().apply {
            putInt("schemaVersion", 1)
            putString("sourceApp", "com.aldavo")
            putString("sourceQsoId", fields["sourceQsoId"] as? String)
            putString("attemptId", fields["attemptId"] as? String)
            if (valid && accepting) {
                val qso = Qso(imported.size + 1L, fields)
                imported += qso
                putString("outcome", "Imported")
                putLong("targetQsoId", qso.id)
            } else {
                putString("outcome", "Rejected")
            }
        }
        return Activity.RESULT_OK to Intent().putExtra(EXTRA, answer)
    }

    companion object {
        val PACKAGES = listOf("com.qsllog", "com.qsllog.dxqa")
        const val EXTRA = "com.qsllog.extra.CW_QSO_V1"
    }
}
