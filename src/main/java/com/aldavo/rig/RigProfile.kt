/*
 * Bundles a rig's protocol, status queries, diagnostics and optional native support, and derives
 * its capabilities and command list from those queries.
 */
package com.aldavo.rig

class RigProfile internal constructor(
    val name: String,
    val protocol: CatProtocol,
    internal val queries: List<StatusQuery>,
    val diagnostics: List<IniDiagnostic>,
    val author: String?,
    val source: String?,
    internal val native: NativeRig?,
) {
    /**
     * Parameters named by several queries appear once in this set.
     */
    val capabilities: Set<String> = queries.flatMap { query ->
        query.values.map { it.parameter } + query.flags.map { it.parameter }
    }.toSet()

    val commands: List<String>
        get() = queries.map { it.display }
}
