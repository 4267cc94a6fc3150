/*
 * Streams 16-bit PCM into a WAV file named with a timestamp. begin truncates the file and writes a
 * 44-byte header with a zero data size. write appends bytes and counts them. closeSafely rewrites
 * the header with the counted size, then closes the file. Calls go begin, then write, then
 * closeSafely; a write before begin only adds to the count.
 */
package ai.garvozo.audio

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Writes a WAV file as PCM frames are streamed.
 */
class WavWriter(
    private val sampleRate: Int,
    private val channels: Int,
    outDir: File,
    baseName: String,
) {
    val outputFile: File
    private var raf: RandomAccessFile? = null
    private var dataBytes: Long = 0

    init {
        if (!outDir.exists()) outDir.mkdirs()
        val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"))
        outputFile = File(outDir, "${timestamp}_$baseName.wav")
    }

    fun begin() {
        // Truncating drops old content, so a shorter recording leaves no trailing bytes.
        raf = RandomAccessFile(outputFile, "rw").apply { setLength(0) }
        writeHeader(0) // placeholder for the data size until we know the final length
    }

    fun write(bytes: ByteArray, off: Int, len: Int) {
        raf?.write(bytes, off, len)
        dataBytes += len
    }

    /** Patches the real data size into the header and closes the file; errors are ignored. */
    fun closeSafely() {
        try {
            raf?.let {
                // Seeking to 0 makes the header overwrite the placeholder instead of being
                // appended.
                it.seek(0)
                writeHeader(dataBytes)
            }
        } catch (_: Throwable) {
        }
        try {
            raf?.close()
        } catch (_: Throwable) {
        }
    }

    private fun writeHeader(dataSize: Long) {
        val bitsPerSample = 16
        // At 16000 Hz mono, byteRate is 32000 and blockAlign is 2.
        val byteRate = sampleRate * channels * (bitsPerSample / 8)
        val blockAlign = channels * (bitsPerSample / 8)
        // The RIFF size covers the 36 header bytes after its 8-byte prefix, plus the data.
        val totalSize = 36 + dataSize

        val bb = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        bb.put("RIFF".toByteArray(Charsets.US_ASCII))
        bb.putInt(totalSize.toInt())
        bb.put("WAVE".toByteArray(Charsets.US_ASCII))
        bb.put("fmt ".toByteArray(Charsets.US_ASCII))
        // A fmt chunk size of 16 and format 1 mark plain PCM.
        bb.putInt(16)
        bb.putShort(1)
        bb.putShort(channels.toShort())
        bb.putInt(sampleRate)
        bb.putInt(byteRate)
        bb.putShort(blockAlign.toShort())
        bb.putShort(bitsPerSample.toShort())
        bb.put("data".toByteArray(Charsets.US_ASCII))
        bb.putInt(dataSize.toInt())
        raf?.write(bb.array())
    }

    companion object {
        fun defaultOutDir(): File {
            val home = System.getProperty("user.home")
            // Resolves to home/Music/Garvozo.
            return File(File(home, "Music"), "Garvozo")
        }
    }
}
