package ai.garvozo.feature.record.service

import ai.garvozo.config.AppConfig
import ai.garvozo.service.HardwareService
import ai.garvozo.util.StorageUtils
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * The local models (in [StorageUtils.modelsDir], downloaded from `GARVOZO_MODELS_URL`) and a
 * plain transcription of samples through the native engine, as the hardware calibration runs it.
 */
object WhisperLocalService {

    enum class WhisperModel(val id: String, val fileName: String, val sizeMb: Int) {
        Tiny("tiny", "ggml-tiny.bin", 75),
        Base("base", "ggml-base.bin", 142),
        Small("small", "ggml-small.bin", 466),
        Medium("medium", "ggml-medium.bin", 1500),
        LargeV3Turbo("large-v3-turbo", "ggml-large-v3-turbo.bin", 1620);

        companion object {
            fun fromId(id: String): WhisperModel? = entries.find { it.id == id }
            fun fromFileName(fileName: String): WhisperModel? = entries.find { it.fileName == fileName }
        }
    }

    /** Speaker segmentation model for diarization, downloaded with every Whisper model. */
    enum class SegmentationModel(val fileName: String) { Pyannote30("pyannote-segmentation-3.0.onnx") }

    /** Speaker embedding model for diarization, downloaded with every Whisper model. */
    enum class EmbeddingModel(val fileName: String) { NemoTitanetLarge("nemo_en_titanet_large.onnx") }

    private var initializedModel: WhisperModel? = null

    fun isModelAvailable(model: WhisperModel): Boolean =
        File(StorageUtils.modelsDir, model.fileName).let { it.exists() && it.length() > 0 }

    /**
     * Downloads the model and the diarization models it lacks, each through `<name>.part`, and
     * emits the share of bytes received from 0 to 1. The Whisper model comes last, so it only
     * counts as available once everything is in place.
     */
    fun downloadModel(model: WhisperModel): Flow<Float> = flow {
        val dir = StorageUtils.modelsDir
        val names = listOf(SegmentationModel.Pyannote30.fileName, EmbeddingModel.NemoTitanetLarge.fileName, model.fileName)
            .filter { File(dir, it).let { f -> !f.exists() || f.length() == 0L } }
        val opened = mutableListOf<HttpURLConnection>()
        try {
            val connections = names.map { name ->
                (URI("${AppConfig.modelsUrl}/$name").toURL().openConnection() as HttpURLConnection).also {
                    opened += it
                    if (it.responseCode != HttpURLConnection.HTTP_OK) throw IOException("Download of $name failed: HTTP ${it.responseCode}")
                }
            }
            val total = connections.sumOf { it.contentLengthLong.coerceAtLeast(0) }.coerceAtLeast(1)
            var received = 0L
            emit(0f)
            names.zip(connections).forEach { (name, connection) ->
                val part = File(dir, "$name.part")
                connection.inputStream.use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            received += n
                            emit((received.toFloat() / total).coerceAtMost(1f))
                        }
                    }
                }
                Files.move(part.toPath(), File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            emit(1f)
        } finally {
            opened.forEach { it.disconnect() }
        }
    }.flowOn(Dispatchers.IO)

    /** Readies [model] for [transcribe]; fails when the model is missing, or a GPU is asked for and there is none. */
    fun init(model: WhisperModel, useGpu: Boolean) {
        check(isModelAvailable(model)) { "Model ${model.fileName} not found" }
        check(!useGpu || HardwareService.isCudaAvailable() || HardwareService.isVulkanAvailable() || HardwareService.isCoreMlAvailable()) {
            "No GPU available"
        }
        initializedModel = model
    }

    /** Transcribes 16 kHz mono samples with the engine and returns the text; fails when the engine does. */
    suspend fun transcribe(samples: FloatArray): String {
        val model = checkNotNull(initializedModel) { "init() was not called" }
        val pcm = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { pcm.putShort((it.coerceIn(-1f, 1f) * 32767).toInt().toShort()) }
        val wav = File.createTempFile("transcribe_", ".wav")
        try {
            val format = AudioFormat(16000f, 16, 1, true, false)
            AudioSystem.write(AudioInputStream(ByteArrayInputStream(pcm.array()), format, samples.size.toLong()), AudioFileFormat.Type.WAVE, wav)
            val result = WhisperRustService.processFile(model, wav)
            check(result.success) { result.error ?: "Transcription failed" }
            return result.segments.joinToString(" ") { it.text }
        } finally {
            wav.delete()
        }
    }
}
