/*
 * IOException subtype constructed with a message, so callers can catch it separately.
 */
package com.aldavo.audio

import java.io.IOException

class NoAudioDevice(message: String) : IOException(message)
