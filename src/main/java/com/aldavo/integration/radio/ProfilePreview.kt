/*
 * Pairs a profile's name and raw bytes with its ProfileCheck result.
 */
package com.aldavo.integration.radio

import com.aldavo.rig.ProfileCheck

data class ProfilePreview(val name: String, val raw: ByteArray, val result: ProfileCheck)
