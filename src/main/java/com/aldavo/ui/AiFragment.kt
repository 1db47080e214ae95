package com.aldavo.ui

/** One transcript fragment with its time range, revision and tone. */
data class AiFragment(
    val text: String,
    val start: Long,
    val end: Long,
    val revision: Long,
    val tone: Int,
)
