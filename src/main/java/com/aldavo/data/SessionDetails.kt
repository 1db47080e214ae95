/*
 * Groups one session with its segments and callsigns and rebuilds transcript text for each
 * channel.
 */
package com.aldavo.data

data class SessionDetails(val session: RxSession, val segments: List<DecodedSegment>, val callsigns: List<DetectedCallsign>) {
    val channelIds: List<Long> get() = (segments.map { it.channelId } + callsigns.map { it.channelId }).distinct().sorted()
    /**
     * The default is the lowest channel, or 0 if there are none. Segments are joined in sequence
     * order with no separator, e.g. "CQ " + "DE" gives "CQ DE".
     */
    fun transcript(channelId: Long = channelIds.firstOrNull() ?: 0): String =
        segments.asSequence().filter { it.channelId == channelId }.sortedBy { it.sequence }.joinToString("") { it.text }.trim()
}
