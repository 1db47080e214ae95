/*
 * IOException signalling that a capture source's routed device changed or vanished.
 */
package com.aldavo.audio

import java.io.IOException

class AudioRouteLost(message: String) : IOException(message)
