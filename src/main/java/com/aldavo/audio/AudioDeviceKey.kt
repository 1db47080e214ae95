/*
 * Hashes a device's type, trimmed product name and sorted rates, channel counts and encodings into
 * a name-based UUID string.
 */
package com.aldavo.audio

import android.media.AudioDeviceInfo
import java.util.UUID

internal fun AudioDeviceInfo.persistentKey(): String {
    val stableFingerprint =
        "${type}|${productName.toString().trim()}|${sampleRates.sorted()}|" +
            "${channelCounts.sorted()}|${encodings.sorted()}"
    return UUID.nameUUIDFromBytes(stableFingerprint.toByteArray(Charsets.UTF_8)).toString()
}
