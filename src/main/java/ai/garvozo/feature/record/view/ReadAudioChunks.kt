/*
 * Drains a capture handle in an endless loop until cancelled, appending raw bytes to the shared
 * stream. At most every 40 ms it pushes a boosted loudness level into a 30-entry Compose list on
 * the main thread.
 */
package ai.garvozo.feature.record.view

import ai.garvozo.audio.AudioCapture
import ai.garvozo.audio.CaptureHandle
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Reads audio chunks from the capture handle, writes them into [stream], and
 * updates [amplitudes] with a rolling RMS track.  Runs until cancelled.
 */
internal suspend fun readAudioChunks(
    handle: CaptureHandle,
    stream: ByteArrayOutputStream,
    lastAmpUpdate: Ref.LongRef,
    amplitudes: MutableState<List<Float>>,
) {
    val buf = ByteArray(65_536)
    while (true) {
        // A failed read counts as zero bytes, so errors lead to the short delay instead of ending
        // the loop.
        val n = AudioCapture.readChunk(handle, buf).getOrNull() ?: 0
        if (n > 0) {
            stream.write(buf, 0, n)
            val now = System.currentTimeMillis()
            if (now - lastAmpUpdate.element > 40L) {
                lastAmpUpdate.element = now
                var sum = 0.0
                // Decodes little-endian 16-bit samples, with the high byte sign-extended, and
                // skips an odd trailing byte.
                for (i in 0 until n - 1 step 2) {
                    val lo = buf[i].toInt() and 0xFF
                    val hi = buf[i + 1].toInt()
                    val sample = lo or (hi shl 8)
                    val s = if (sample > 32767) sample - 65536 else sample
                    sum += s * s
                }
                val rms = kotlin.math.sqrt(sum / (n / 2).coerceAtLeast(1))
                // Boost low signals with a sqrt curve.
                val normalized = (rms / 32768.0).toFloat()
                // The square root lifts quiet input: an RMS of 328 normalizes to about 0.01, its
                // root is 0.1, and 0.1 × 1.5 = 0.15.
                val boosted = (kotlin.math.sqrt(normalized.toDouble()).toFloat() * 1.5f).coerceIn(0f, 1f)
                withContext(Dispatchers.Main) {
                    // Only the latest 30 levels are kept.
                    amplitudes.value = (amplitudes.value + boosted).takeLast(30)
                }
            }
        } else {
            delay(5)
        }
    }
}
