/*
 * Abstracts a byte link with suspending writes, which may throw IOException, and reads bounded by
 * a timeout.
 */
package com.aldavo.rig

import java.io.IOException

interface CatPort {
    @Throws(IOException::class)
    suspend fun write(bytes: ByteArray)
    suspend fun read(buffer: ByteArray, timeoutMs: Int): Int
}
