package ai.garvozo.feature.record.service

import java.io.File
import java.io.RandomAccessFile
import javax.sound.sampled.AudioSystem

/**
 * Facts about a recorded audio file: the Ogg files capture writes (Vorbis or Opus, read from the
 * stream's first header and its last page) or a WAV file.
 */
object WavMerger {
    data class Metadata(val durationMs: Long)

    /** The file's duration; 0 when the file is missing or can't be read. */
    fun readMetadata(file: File): Metadata = Metadata(runCatching {
        if (file.name.endsWith(".ogg", ignoreCase = true)) oggDurationMs(file)
        else AudioSystem.getAudioFileFormat(file).let { (it.frameLength / it.format.frameRate * 1000).toLong() }
    }.getOrDefault(0L).coerceAtLeast(0L))

    // The last page's granule position counts samples: at the Vorbis header's rate, or at 48 kHz
    // after the Opus header's pre-skip.
    private fun oggDurationMs(file: File): Long = RandomAccessFile(file, "r").use { raf ->
        val head = ByteArray(minOf(raf.length(), 512L).toInt()).also { raf.readFully(it) }
        require(String(head, 0, 4, Charsets.ISO_8859_1) == "OggS")
        val packet = 27 + (head[26].toInt() and 0xff)
        val isOpus = String(head, packet, 8, Charsets.ISO_8859_1) == "OpusHead"
        val rate = if (isOpus) 48_000L else le(head, packet + 12, 4)
        val preSkip = if (isOpus) le(head, packet + 10, 2) else 0L
        val tailStart = maxOf(0L, raf.length() - 65_536L)
        val tail = ByteArray((raf.length() - tailStart).toInt()).also { raf.seek(tailStart); raf.readFully(it) }
        val last = (tail.size - 27 downTo 0).first { String(tail, it, 4, Charsets.ISO_8859_1) == "OggS" }
        (le(tail, last + 6, 8) - preSkip) * 1000 / rate
    }

    private fun le(b: ByteArray, at: Int, n: Int): Long = (n - 1 downTo 0).fold(0L) { acc, i -> (acc shl 8) or (b[at + i].toLong() and 0xff) }
}
