/*
 * Measures how fast the bundled Tiny Whisper model transcribes a bundled WAV clip, first on CPU
 * and then on GPU, and turns the faster real-time factor into a stored execution preference and
 * model recommendation. runBenchmark drives the whole path on the IO dispatcher. It places the
 * model file, decodes the clip through readWavFile, times two transcriptions through the shared
 * WhisperLocalService, then writes both choices to the AppSettingsRepository. Progress strings
 * reach the caller's callback in a fixed order. A missing or unreadable clip ends the run early
 * without touching the repository.
 */
package ai.garvozo.feature.onboarding.service

import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.feature.record.service.WhisperLocalService
import ai.garvozo.feature.record.service.WhisperLocalService.WhisperModel
import ai.garvozo.util.StorageUtils
import garvozo.composeapp.generated.resources.Res

import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

import javax.sound.sampled.AudioSystem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BenchmarkService(private val repository: AppSettingsRepository) {

    /**
     * The default no-op callback lets callers skip progress reporting; the callback is invoked
     * inside withContext, so it runs on an IO dispatcher thread.
     */
    suspend fun runBenchmark(onProgress: (String) -> Unit = {}): BenchmarkResult = withContext(Dispatchers.IO) {
        onProgress("Loading resources...")
        println("BenchmarkService: Starting Dual Benchmark...")
        
        // 1. Obtener el archivo de audio y el modelo Tiny de recursos
        val targetModelDir = StorageUtils.modelsDir
        if (!targetModelDir.exists()) {
            targetModelDir.mkdirs()
        }
        val targetModelFile = File(targetModelDir, "ggml-tiny.bin")
        
        // Copiar modelo local si existe y no está en modelos (ignorando si ya existe para ahorrar tiempo)
        val localModel = runCatching { Res.readBytes("files/ggml-tiny.bin") }.getOrNull()
        // The copy happens only when the target file is absent, so an existing file is never
        // overwritten or checked; if the bundled bytes cannot be read, nothing is copied.
        if (!targetModelFile.exists() && localModel != null) {
            println("BenchmarkService: Copying bundled Tiny model to app data...")
            targetModelFile.writeBytes(localModel)
        }

        val benchmarkAudio = runCatching { Res.readBytes("files/benchmark_audio.wav") }.getOrNull()

        if (benchmarkAudio == null) {
            println("BenchmarkService: Audio file missing! Aborting benchmark with dummy results.")
            // This early exit and the one below return zero RTFs and Base without saving anything
            // to the repository.
            return@withContext BenchmarkResult(0.0, 0.0, false, WhisperModel.Base)
        }

        // 2. Leer audio WAV a FloatArray
        val audioData = readWavFile(benchmarkAudio)
        if (audioData == null) {
             println("BenchmarkService: Failed to read audio file.")
             return@withContext BenchmarkResult(0.0, 0.0, false, WhisperModel.Base)
        }

        // 999.0 marks a test that failed and survives the comparison: if CPU fails and GPU works,
        // GPU wins, and if both fail, the tie makes preferCpu false and 999.0 maps to Tiny.
        var rtfCpu = 999.0
        var rtfGpu = 999.0

        // 3. Test sobre CPU
        try {
            onProgress("Testing CPU Performance...")
            println("BenchmarkService: Running CPU Test...")
            WhisperLocalService.init(WhisperModel.Tiny, useGpu = false)
            // Only the transcribe call falls inside the timing window; init is excluded.
            val startTimeCpu = System.currentTimeMillis()
            WhisperLocalService.transcribe(audioData)
            val endTimeCpu = System.currentTimeMillis()
            val transcriptionTimeMsCpu = endTimeCpu - startTimeCpu
            // Duration counts 16000 samples per second: 160000 samples give 10000 ms, and 3000 ms
            // of transcription then gives an RTF of 0.3; an empty clip gives 0 ms and keeps the
            // sentinel.
            val audioDurationMs = (audioData.size.toDouble() / 16000.0) * 1000.0
            rtfCpu = if (audioDurationMs > 0) transcriptionTimeMsCpu / audioDurationMs else 999.0
            println("BenchmarkService: CPU RTF = $rtfCpu (Time: ${transcriptionTimeMsCpu}ms)")
        } catch (e: Exception) {
            println("BenchmarkService: CPU Benchmark failed: ${e.message}")
            e.printStackTrace()
        }

        // 4. Test sobre GPU
        try {
            onProgress("Testing GPU Performance...")
            println("BenchmarkService: Running GPU Test...")
            // Runs second, re-initialising the same service with GPU enabled before timing the
            // same samples.
            WhisperLocalService.init(WhisperModel.Tiny, useGpu = true)
            val startTimeGpu = System.currentTimeMillis()
            WhisperLocalService.transcribe(audioData)
            val endTimeGpu = System.currentTimeMillis()
            val transcriptionTimeMsGpu = endTimeGpu - startTimeGpu
            val audioDurationMs = (audioData.size.toDouble() / 16000.0) * 1000.0
            rtfGpu = if (audioDurationMs > 0) transcriptionTimeMsGpu / audioDurationMs else 999.0
            println("BenchmarkService: GPU RTF = $rtfGpu (Time: ${transcriptionTimeMsGpu}ms)")
        } catch (e: Exception) {
            println("BenchmarkService: GPU Benchmark failed: ${e.message}")
            e.printStackTrace()
        }

        onProgress("Analyzing results...")

        // 5. Comparar y recomendar
        val preferCpu = rtfCpu < rtfGpu
        repository.setPreferCpuExecution(preferCpu)

        val bestRtf = if (preferCpu) rtfCpu else rtfGpu
        
        // Mapeo de RTF a Modelo Recomendado
        val recommendedModel = when {
            bestRtf < 0.2 -> WhisperModel.LargeV3Turbo
            bestRtf < 0.5 -> WhisperModel.Medium
            bestRtf < 1.0 -> WhisperModel.Base
            else -> WhisperModel.Tiny
        }
        
        // The enum name is what gets persisted, so renaming a WhisperModel constant changes the
        // stored value.
        repository.setRecommendedWhisperModel(recommendedModel.name)
        println("BenchmarkService: Result - Best RTF: $bestRtf, Prefers CPU: $preferCpu, Recommended: ${recommendedModel.name}")
        
        return@withContext BenchmarkResult(rtfCpu, rtfGpu, preferCpu, recommendedModel)
    }

    /**
     * Returns null on any decoding exception instead of throwing, and runBenchmark treats null as
     * a failed read.
     */
    private fun readWavFile(bytes: ByteArray): FloatArray? {
        try {
            val audioInputStream = AudioSystem.getAudioInputStream(ByteArrayInputStream(bytes))
            val format = audioInputStream.format
            println("BenchmarkService: Audio Format: $format")

            // Se asume formato 16-bit PCM
            
            // Leer todos los bytes
            val audioBytes = audioInputStream.readAllBytes()
            
            // Convertir bytes (Little Endian por defecto en Java Sound usualmente para .wav)
            val shortBuffer = ByteBuffer.wrap(audioBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            // An odd trailing byte does not form a short and is left out of the count.
            val shorts = ShortArray(shortBuffer.remaining())
            shortBuffer.get(shorts)

            // Convertir a Float
            val floatData = FloatArray(shorts.size)
            for (i in shorts.indices) {
                // Dividing by 32768 maps the 16-bit range -32768..32767 onto -1.0 up to just under
                // 1.0.
                floatData[i] = shorts[i] / 32768.0f
            }
            
            // Se asume audio mono: si el archivo es estéreo, la duración será x2 y sonará mal en Whisper.
            
            return floatData
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
