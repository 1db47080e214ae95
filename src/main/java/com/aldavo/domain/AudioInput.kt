/*
 * Enumerates three input kinds, each carrying its own title string.
 */
package com.aldavo.domain

enum class AudioInput(val title: String) { Microphone("Микрофон"), Usb("USB Audio"), Wav("WAV-файл") }
