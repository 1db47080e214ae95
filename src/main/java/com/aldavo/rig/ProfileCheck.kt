package com.aldavo.rig

/**
 * Pairs a validated profile, which may be null, with its diagnostics.
 */
data class ProfileCheck(val profile: RigProfile?, val diagnostics: List<IniDiagnostic>)
