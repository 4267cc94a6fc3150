package ai.garvozo.audiocapture

import ai.garvozo.util.StorageUtils
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Audio I/O through the native engine, run as a subprocess (`<engine> capture|devices|play|play-test`).
 * Capture streams 16 kHz mono s16le PCM on the process's stdout while the engine writes the OGG
 * file itself; closing its stdin asks it to finish the file and exit.
 */
class RustAudioCapturer(private val binary: () -> File = ::engineBinary) {

    @Serializable
    data class Device(val id: String, val name: String? = null, val type: AudioDeviceType = AudioDeviceType.UNKNOWN)

    private class Running(val process: Process, val stderrTail: ArrayDeque<String>) {
        @Volatile var stopping = false
    }

    private val running = CopyOnWriteArrayList<Running>()

    /** Starts the capture process now; the flow carries its PCM until it ends. */
    fun startCapture(source: AudioSource, deviceId: String?, outputFile: String?): Flow<ByteArray> {
        val args = mutableListOf("capture", "--source", if (source == AudioSource.MICROPHONE) "mic" else "system",
            "--rate", "16000", "--channels", "1")
        deviceId?.let { args += listOf("--device", it) }
        outputFile?.let { File(it).parentFile?.mkdirs(); args += listOf("--output", it) }
        val process = launch(args)
        val run = Running(process, ArrayDeque())
        Thread {
            process.errorStream.bufferedReader().forEachLine { line ->
                synchronized(run.stderrTail) {
                    run.stderrTail.addLast(line)
                    if (run.stderrTail.size > STDERR_TAIL_LINES) run.stderrTail.removeFirst()
                }
            }
        }.apply { isDaemon = true }.start()
        running += run
        return flow {
            val input = process.inputStream
            val buf = ByteArray(CHUNK_BYTES)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                if (n > 0) emit(buf.copyOf(n))
            }
            val code = if (process.waitFor(5, TimeUnit.SECONDS)) process.exitValue() else null
            running -= run
            if (!run.stopping) {
                val tail = synchronized(run.stderrTail) { run.stderrTail.joinToString("\n") }.ifBlank { null }
                throw CaptureProcessDiedException(code, tail)
            }
        }.flowOn(Dispatchers.IO)
    }

    /** Stops every running capture, letting each process finish its file. */
    fun stopCapture() {
        val all = running.toList()
        running.removeAll(all.toSet())
        all.forEach { r ->
            r.stopping = true
            runCatching { r.process.outputStream.close() }
        }
        all.forEach { r ->
            if (!r.process.waitFor(10, TimeUnit.SECONDS)) r.process.destroyForcibly()
        }
    }

    /** The engine's devices; none when it cannot list them (the lists keep their "default" entry). */
    fun listDevices(): List<Device> = runCatching {
        val process = launch(listOf("devices"))
        val out = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "device listing failed with code ${process.exitValue()}" }
        json.decodeFromString<List<Device>>(out)
    }.getOrElse {
        println("[RustAudioCapturer] ${it.message}")
        emptyList()
    }

    fun playTestSound(deviceId: String?) {
        run(listOf("play-test") + (deviceId?.let { listOf("--device", it) } ?: emptyList()), null)
    }

    fun playPcmData(data: ByteArray, sampleRate: Int, channels: Int, deviceId: String?) {
        run(listOf("play", "--rate", "$sampleRate", "--channels", "$channels") +
            (deviceId?.let { listOf("--device", it) } ?: emptyList()), data)
    }

    /** Playback failures are only printed: the callers go on as after a played sound. */
    private fun run(args: List<String>, stdin: ByteArray?) {
        runCatching {
            val process = launch(args)
            process.outputStream.use { out -> stdin?.let { out.write(it) } }
            process.inputStream.readAllBytes()
            if (process.waitFor() != 0) println("[RustAudioCapturer] ${args.first()} failed with code ${process.exitValue()}")
        }.onFailure { println("[RustAudioCapturer] ${args.first()} failed: ${it.message}") }
    }

    private fun launch(args: List<String>): Process {
        val bin = binary()
        return ProcessBuilder(listOf(bin.absolutePath) + args).directory(bin.parentFile).start()
    }

    private companion object {
        const val CHUNK_BYTES = 3200 // 100 ms of 16 kHz mono s16le
        const val STDERR_TAIL_LINES = 20
        val json = Json { ignoreUnknownKeys = true }
    }
}

/** The engine binary: the packaged native folder when there is one, else the app's bin folder. */
private fun engineBinary(): File =
    File(NativeBinaryLocator.bundledBinaryDir() ?: StorageUtils.binDir, NativeBinary.fileName())
