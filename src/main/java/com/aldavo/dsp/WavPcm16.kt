/*
 * Reads 16-bit PCM audio from a WAV stream. The constructor walks the RIFF chunks: it checks a
 * mono or stereo 16-bit PCM "fmt " chunk, skips other chunks, and stops at "data" so that the
 * stream sits on the first sample. Later calls to read pull interleaved samples through an 8 KB
 * byte buffer until the data chunk's byte count runs out.
 */
package com.aldavo.dsp

import java.io.EOFException
import java.io.InputStream

/**
 * Streaming PCM16 WAV reader.
 */
class WavPcm16(private val input: InputStream) {
  val sampleRate: Int
  val channels: Int
  /**
   * Counts the data chunk's bytes not yet read. When it reaches zero, read returns -1.
   */
  private var remaining: Long
  private val bytes = ByteArray(8192)

  init {
    require(tag() == "RIFF") { "Ожидается WAV RIFF PCM16" }
    var riffLeft = u32()
    require(riffLeft >= 4 && tag() == "WAVE") { "Ожидается WAV RIFF PCM16" }
    riffLeft -= 4
    var rate = 0
    var blockRate = 0
    var blockChannels = 0
    var pcmRemaining = -1L
    while (riffLeft >= 8) {
      val id = tag()
      val size = u32()
      riffLeft -= 8
      // Chunks are padded to an even length, so a 17-byte chunk takes up 18 bytes.
      val padded = size + (size and 1)
      require(padded <= riffLeft) { "Повреждённый заголовок WAV" }
      when (id) {
        "fmt " -> {
          require(size >= 16) { "Повреждённый формат WAV" }
          val audioFormat = u16()
          blockChannels = u16()
          rate = u32().toInt()
          val byteRate = u32()
          val block = u16()
          val bits = u16()
          require(audioFormat == 1 && bits == 16 && blockChannels in 1..2 &&
            rate in 8000..192000 && block == blockChannels * 2 &&
            byteRate == rate.toLong() * block) {
            "Поддерживается PCM16 WAV mono/stereo, 8–192 кГц"
          }
          blockRate = rate
          // Skips any extra format bytes and the padding. For example, a size of 18 skips 2 bytes.
          skip(padded - 16)
        }
        "data" -> {
          pcmRemaining = size
          // The fmt chunk must come before this point, or blockRate is still 0. Breaking here
          // leaves the input at the first PCM byte.
          require(blockRate != 0 && size % (2 * blockChannels) == 0L) { "Повреждённый блок PCM" }
          break
        }
        else -> skip(padded)
      }
      riffLeft -= padded
    }
    require(pcmRemaining >= 0) { "В WAV отсутствуют данные" }
    sampleRate = blockRate
    channels = blockChannels
    remaining = pcmRemaining
  }

  /** Fills [target] with little-endian signed samples; -1 at PCM EOF. */
  fun read(target: ShortArray): Int {
    if (remaining == 0L) return -1
    // Caps the count at the 4,096 samples the buffer holds and rounds down to whole frames. For
    // example, a target of 5 in stereo gives 4.
    val samples = minOf(target.size, bytes.size / 2) / channels * channels
    require(samples > 0)
    val want = minOf(remaining, samples * 2L).toInt()
    var at = 0
    while (at < want) {
      val read = input.read(bytes, at, want - at)
      if (read <= 0) throw EOFException("WAV обрывается до конца блока PCM")
      at += read
    }
    for (i in 0 until want / 2) {
      // The low byte is masked to unsigned and the high byte keeps its sign, so the bytes 0x00,
      // 0x80 become -32768.
      target[i] = ((bytes[i * 2].toInt() and 0xff) or
        (bytes[i * 2 + 1].toInt() shl 8)).toShort()
    }
    remaining -= want
    return want / 2
  }

  private fun tag(): String = String(CharArray(4) { byte().toChar() })
  private fun byte(): Int = input.read().also { if (it < 0) throw EOFException("Неожиданный конец WAV") }
  private fun u16(): Int = byte() or (byte() shl 8)
  /**
   * Returns a Long so that values up to 2^32−1 stay non-negative.
   */
  private fun u32(): Long = u16().toLong() or (u16().toLong() shl 16)

  private fun skip(count: Long) {
    var left = count
    while (left > 0) {
      val skipped = input.skip(left)
      // When skip makes no progress, reading one byte moves on and throws at end of stream.
      if (skipped > 0) left -= skipped else { byte(); left-- }
    }
  }
}
