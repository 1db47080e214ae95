/*
 * Stores one key and value as strings together with their line number.
 */
package com.aldavo.rig

data class IniField(val key: String, val value: String, val line: Int)
