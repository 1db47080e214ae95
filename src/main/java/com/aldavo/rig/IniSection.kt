/*
 * Holds one parsed section: its lowercased name, header line and fields keyed by lowercased name.
 */
package com.aldavo.rig

data class IniSection(
    val name: String,
    val line: Int,
    val fields: Map<String, IniField>,
)
