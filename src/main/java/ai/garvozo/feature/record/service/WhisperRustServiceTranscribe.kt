package ai.garvozo.feature.record.service

import ai.garvozo.config.AppConfig
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal suspend fun WhisperRustService.transcribe(samples: FloatArray): WhisperRustService.TranscribeResult {
    if (!isInitialized || writer == null || reader == null) return WhisperRustService.TranscribeResult(
        "Whisper Not Ready"
    )

    return try {
        val startTime = System.currentTimeMillis()
        // Assumes 16 kHz mono, e.g. 32000 samples give 2.0 s.
        val audioDurationSec = samples.size / 16000.0

        // Request frame: little-endian sample count followed by float32 samples.
        val headerBuf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
        // The count header must go out before the samples; the reader sizes its read from it.
        headerBuf.putInt(samples.size)
        writer!!.write(headerBuf.array())

        // Four bytes per float32 sample, e.g. 16000 samples make a 64000-byte payload.
        val dataBuf = ByteBuffer.allocate(samples.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (sample in samples) {
            dataBuf.putFloat(sample)
        }
        writer!!.write(dataBuf.array())
        writer!!.flush()

        // The reply is exactly one JSON line; null means the stream closed.
        val line = reader!!.readLine()
            ?: return WhisperRustService.TranscribeResult("Error: No response from server")

        val response =
            json.decodeFromString<WhisperRustService.TranscribeResponse>(line)
        val elapsed = System.currentTimeMillis() - startTime
        // Elapsed over audio length, e.g. 1000 ms for 2 s gives 0.5. Empty input makes this
        // infinite or NaN, which only reaches the log.
        val rtFactor = elapsed / (audioDurationSec * 1000.0)

        if (response.error != null) {
            println("WhisperRustService Error: ${response.error}")
            WhisperRustService.TranscribeResult("Error: ${response.error}")
        } else {
            val rawText = response.text ?: ""
            // Non-greedy, so each bracketed tag is removed separately, e.g. "[MUSIC] hi [NOISE]"
            // becomes "hi".
            val cleanText = rawText.replace(Regex("\\[.*?\\]"), "").trim()
            val segments = response.speaker_segments ?: emptyList()
            println(
                "WhisperRustService [${currentModel?.name}]: ${response.time_ms}ms | Audio: ${
                    "%.2f".format(
                        audioDurationSec
                    )
                }s | RT: ${
                    "%.2f".format(
                        rtFactor
                    )
                }x | Lang: ${response.lang} | Speakers: ${segments.size}${if (AppConfig.isDev()) " | Text: \"$cleanText\"" else ""}"
            )
            WhisperRustService.TranscribeResult(cleanText, segments)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        WhisperRustService.TranscribeResult("Error: ${e.message}")
    }
}
