package com.aldavo.integration.radio

import com.aldavo.rig.NativeRig
import com.aldavo.rig.RigProfile

/**
 * native defaults to null; take(6) shows the whole id when it is shorter than six.
 */
data class ProfileChoice(
    val id: String,
    val name: String,
    val definition: RigProfile,
    val native: NativeRig? = null,
) {
    // Profiles without a native rig are tagged with a short id prefix
    val label: String get() = if (native == null) "$name · INI ${id.take(6)}" else name
}
