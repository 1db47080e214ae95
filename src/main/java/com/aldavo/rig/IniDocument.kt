/*
 * Bundles a list of IniSection values with a list of IniDiagnostic entries.
 */
package com.aldavo.rig

data class IniDocument(val sections: List<IniSection>, val diagnostics: List<IniDiagnostic>)
