/*
 * Runs a native speech engine binary as a child process in three ways: one-shot file transcription
 * in processFile, a long-lived server that takes audio frames over stdin (init, then transcribe),
 * and echo cancellation in runAec. Each path looks for the binary in a bundled native dir or falls
 * back to StorageUtils.binDir. The file and server paths extract the binary and its shared
 * libraries from class-path resources when no bundled dir exists; runAec only uses a binary that
 * is already there. While a file job runs, its process sits in fileProcess and isProcessingFile is
 * set. The server keeps process, writer, reader, isInitialized and currentModel, and close()
 * clears all of them together. transcribe needs a successful init first, and engine output is JSON
 * decoded into the nested data classes.
 */
package ai.garvozo.feature.record.service

import ai.garvozo.audiocapture.NativeBinary
import ai.garvozo.config.AppConfig
import ai.garvozo.audiocapture.NativeBinaryLocator
import ai.garvozo.feature.record.service.WhisperLocalService.EmbeddingModel
import ai.garvozo.feature.record.service.WhisperLocalService.SegmentationModel
import ai.garvozo.feature.record.service.WhisperLocalService.WhisperModel
import ai.garvozo.service.CpuIncompatibilitySignal
import ai.garvozo.service.HardwareService
import ai.garvozo.service.LocalWhisperLauncher
import ai.garvozo.telemetry.SentryService
import ai.garvozo.util.StorageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.net.URLDecoder
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.jar.JarFile
import kotlin.text.Regex

object WhisperRustService {
    /**
     * Unknown keys are ignored, so extra fields in the engine's JSON do not break decoding into
     * the smaller data classes below.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Returns false only on Linux when Vulkan is reported available but its loader library is not.
     * Every other case returns true, including non-Linux systems and machines without Vulkan. Both
     * callers stop before launching the process when this returns false.
     */
    private suspend fun checkVulkanLoaderOrLog(): Boolean {
        val os = System.getProperty("os.name").lowercase()
        if (!os.contains("linux")) return true
        if (!HardwareService.isVulkanAvailable()) return true
        if (HardwareService.isVulkanLoaderAvailable()) return true
        System.err.println("WhisperRustService: Vulkan runtime library missing — binary will fail to load even though the GPU is reachable. Install: sudo apt install libvulkan1 (Debian/Ubuntu), sudo dnf install vulkan-loader (Fedora), sudo pacman -S vulkan-icd-loader (Arch). Falling back to CPU.")
        return false
    }

    /**
     * Lowercased once when the object is created. bundledSharedLibs, extractBundledResource and
     * the VAD platform label match on substrings of it, such as "windows" and "mac".
     */
    private val os = System.getProperty("os.name").lowercase()

    /**
     * The running one-shot transcribe process. processFile sets it right after start and clears it
     * in its finally block, and close() destroys it. On a nonzero exit, processFile compares this
     * slot with its own process to tell a cancellation from a crash.
     */
    private var fileProcess: Process? = null

    /**
     * Set from the start of processFile until its finally block. init reads it so that it does not
     * tear down and relaunch engines while a file job runs.
     */
    var isProcessingFile = false
        private set

    // The server-mode engine (init/transcribe): its process, its stdin and stdout, and the model it runs.
    var isInitialized = false
    var currentModel: WhisperModel? = null
    var process: Process? = null
    /**
     * writer wraps the server's stdin and reader wraps its stdout. Each transcribe call writes one
     * frame and then reads exactly one line, so requests and answers stay paired only while calls
     * run one at a time.
     */
    var writer: DataOutputStream? = null
    var reader: BufferedReader? = null

    /** Stops the file job's process and the server-mode engine. */
    fun close() {
        // Clearing fileProcess here is what processFile later reads as a cancellation when the
        // killed job exits with a nonzero code.
        fileProcess?.destroy()
        fileProcess = null
        // Clearing process, the streams and isInitialized makes init's early-return check fail, so
        // the next init starts a fresh server. It also makes transcribe answer "Whisper Not
        // Ready".
        process?.destroy()
        process = null
        writer = null
        reader = null
        isInitialized = false
    }

    /**
     * Same as close(), so cancelling a file job also stops the server-mode engine.
     */
    fun cancelFileProcessing() = close()

    /**
     * Transcribes audioFile in a fresh child process. It checks the input files, builds the
     * command line and starts the process. Then it reads stderr for progress on a separate thread,
     * collects stdout as one JSON document and decodes it. Missing inputs and ordinary exceptions
     * come back as a FileProcessResult with success false. A nonzero exit that close() did not
     * cause is rethrown as RustProcessCrashException.
     */
    suspend fun processFile(
        model: WhisperModel,
        audioFile: File,
        skipDiarization: Boolean = true,
        onProgress: ((Int, String) -> Unit)? = null
    ): FileProcessResult = withContext(Dispatchers.IO) {
        try {
            // Only one fileProcess slot exists, so any previous file job is killed before this one
            // starts.
            fileProcess?.destroy()
            isProcessingFile = true

            val bundledBinDir = NativeBinaryLocator.bundledBinaryDir()
            val binDir = bundledBinDir ?: StorageUtils.binDir
            val binaryName = NativeBinary.fileName()
            val binaryFile = File(binDir, binaryName)

            val modelsDir = StorageUtils.modelsDir
            val whisperModelFile = File(modelsDir, model.fileName)
            // Diarization always uses the Pyannote30 segmentation model and the NemoTitanetLarge
            // embedding model. They are only required when skipDiarization is false.
            val segModelFile = File(modelsDir, SegmentationModel.Pyannote30.fileName)
            val embModelFile = File(modelsDir, EmbeddingModel.NemoTitanetLarge.fileName)

            // Outside a bundled tree, extract the binary (and, if that worked, its
            // shared libraries) from the application resources into binDir.
            if (bundledBinDir == null && (!binaryFile.exists() || !binaryFile.canExecute())) {
                // The libraries are extracted only after the binary itself was extracted, so a
                // missing binary resource leaves binDir untouched.
                val bundledLibs = bundledSharedLibs(os)
                val binaryExtracted = extractBundledResource(binaryName, binaryFile)
                if (binaryExtracted) {
                    bundledLibs.forEach { libName ->
                        extractBundledResource(libName, File(binDir, libName))
                    }
                }
            }

            // The Silero VAD model sits next to the binary; outside a bundled tree
            // it is extracted from the resources.
            val vadModelFile = File(binDir, "ggml-silero-v6.2.0.bin")
            // Outside a bundled tree the VAD model is re-extracted on every run, overwriting the
            // old copy. When the resource is absent, extractBundledResource just returns false.
            if (bundledBinDir == null) {
                extractBundledResource("ggml-silero-v6.2.0.bin", vadModelFile)
            }
            if (!vadModelFile.exists() || vadModelFile.length() == 0L) {
                // Transcription still runs without VAD, but the missing model is reported.
                val platform = when {
                    os.contains("windows") -> "windows-x64"
                    os.contains("mac") -> "macos"
                    else -> "linux-x64"
                }
                println("WhisperRustService: WARNING — Silero VAD model not bundled for this platform ($platform). Long audio (>30–50min) may silently truncate. Add ggml-silero-v6.2.0.bin to composeApp/src/jvmMain/resources/native/<platform>/ to fix.")
            }

            // The checks run in this order: binary, whisper model, audio, then diarization models.
            // The first failure returns its message with success false, zero times and a null
            // language.
            if (!binaryFile.exists() || !binaryFile.canExecute()) {
                return@withContext FileProcessResult(false, emptyList(), 0, 0, 0, null, "LocalWhisper binary not found or not executable at ${binaryFile.absolutePath}")
            }
            if (!whisperModelFile.exists() || whisperModelFile.length() == 0L) {
                return@withContext FileProcessResult(false, emptyList(), 0, 0, 0, null, "Whisper model not found at ${whisperModelFile.absolutePath}")
            }
            if (!audioFile.exists() || audioFile.length() == 0L) {
                return@withContext FileProcessResult(false, emptyList(), 0, 0, 0, null, "Audio file not found at ${audioFile.absolutePath}")
            }
            // The diarization models are only checked for existence, not for a non-zero length.
            if (!skipDiarization && (!segModelFile.exists() || !embModelFile.exists())) {
                return@withContext FileProcessResult(false, emptyList(), 0, 0, 0, null, "Diarization models not found. Please ensure they are downloaded via Settings.")
            }

            println("WhisperRustService: Processing file ${audioFile.name} with model ${model.name}${if (skipDiarization) " (diarization skipped)" else ""}")
            if (!skipDiarization) {
                println("WhisperRustService: Using diarization models from ${modelsDir.absolutePath}")
            }

            SentryService.breadcrumb(
                category = "whisper",
                message = "processFile start",
                data = mapOf(
                    "model" to model.id,
                    "skipDiarization" to skipDiarization,
                    "fileSizeBytes" to audioFile.length(),
                )
            )

            val fullCmd = mutableListOf<String>()
            fullCmd.add(binaryFile.absolutePath)

            // The GPU is used when any of the three backends is reported. The device index from
            // pickBestVulkanDeviceIndex is passed whichever backend triggered it.
            val useGpu = HardwareService.isCudaAvailable() || HardwareService.isVulkanAvailable() || HardwareService.isCoreMlAvailable()
            if (useGpu) {
                // Pass the GPU device index chosen by HardwareService to the binary.
                val bestVulkanIdx = HardwareService.pickBestVulkanDeviceIndex(binaryFile)
                // The global flags --gpu and --gpu-device come before the transcribe subcommand.
                // Every other option follows it.
                fullCmd.add("--gpu")
                fullCmd.add("--gpu-device")
                fullCmd.add(bestVulkanIdx.toString())
                println("WhisperRustService: Using GPU device index $bestVulkanIdx (processFile)")
            }
            fullCmd.add("transcribe")

            fullCmd.add("--model")
            fullCmd.add(whisperModelFile.absolutePath)

            fullCmd.add("--audio")
            fullCmd.add(audioFile.absolutePath)

            fullCmd.add("--format")
            fullCmd.add("json")

            // Gate transcription with Silero VAD only when the model file is present.
            if (vadModelFile.exists() && vadModelFile.length() > 0) {
                fullCmd.add("--vad-model")
                fullCmd.add(vadModelFile.absolutePath)
                println("WhisperRustService: VAD-gated transcription enabled (${vadModelFile.name})")
            }

            if (!skipDiarization) {
                fullCmd.add("--segment-model")
                fullCmd.add(segModelFile.absolutePath)
                fullCmd.add("--embedding-model")
                fullCmd.add(embModelFile.absolutePath)
                // Fixed diarization tuning values, passed to the binary as strings.
                fullCmd.add("--threshold"); fullCmd.add("0.65")
                fullCmd.add("--min-duration-on"); fullCmd.add("0.2")
                fullCmd.add("--min-duration-off"); fullCmd.add("0.5")
                val provider = HardwareService.getBestDiarizationProvider()
                fullCmd.add("--diarization-provider")
                fullCmd.add(provider)
            }

            val pb = ProcessBuilder(fullCmd)
            // The working directory is binDir, the same directory the shared libraries are placed
            // in.
            pb.directory(binDir)

            LocalWhisperLauncher.applyLibraryPath(pb, binDir)

            // This check runs after the command is built but before start. On Linux with Vulkan
            // present but no loader, no process is launched and the caller gets a failed result
            // with the install hint.
            if (!checkVulkanLoaderOrLog()) {
                return@withContext FileProcessResult(false, emptyList(), 0, 0, 0, null,
                    "Vulkan runtime library is missing. Install it via: sudo apt install libvulkan1 (Debian/Ubuntu), sudo dnf install vulkan-loader (Fedora), or sudo pacman -S vulkan-icd-loader (Arch).")
            }

            // This wall-clock start only feeds the totalTime carried by failure results. A
            // successful result reports the audio duration instead.
            val startTime = System.currentTimeMillis()

            val p = pb.start()
            fileProcess = p

            val errorLogBuffer = Collections.synchronizedList(ArrayList<String>())
            val MAX_ERROR_LINES = 50

            // JSON lines on stderr are progress updates; everything else is kept as error log.
            val stderrThread = Thread {
                try {
                    p.errorStream.bufferedReader().use { reader ->
                        var line: String?
                        while (reader.readLine().also { line = it } != null) {
                            try {
                                val lineStr = line!!
                                // A line that starts with "{" after trimming is decoded as a
                                // ProgressUpdate. If that decode fails, the catch block below logs
                                // it and keeps it as an ordinary error line.
                                if (lineStr.trim().startsWith("{")) {
                                    val progress = json.decodeFromString<ProgressUpdate>(lineStr)
                                    onProgress?.invoke(progress.progress, progress.stage)
                                } else {
                                    println("WhisperRustService [processFile STDERR]: $line")
                                    errorLogBuffer.add(line)
                                    if (errorLogBuffer.size > MAX_ERROR_LINES) {
                                        errorLogBuffer.removeAt(0)
                                    }
                                }
                            } catch (e: Exception) {
                                println("WhisperRustService [processFile STDERR]: $line")
                                errorLogBuffer.add(line!!)
                                if (errorLogBuffer.size > MAX_ERROR_LINES) {
                                    errorLogBuffer.removeAt(0)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {}
            }
            stderrThread.start()

            val outputBuilder = StringBuilder()
            // stdout is read to end-of-stream on this thread, so the process has closed its output
            // before waitFor is reached.
            p.inputStream.bufferedReader().use { reader ->
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    outputBuilder.append(line).append('\n')
                }
            }

            val exitCode = p.waitFor()
            // The join is capped at one second, so the error log may lack the child's last stderr
            // lines if the thread has not finished.
            stderrThread.join(1000L)
            val totalTime = System.currentTimeMillis() - startTime

            val output = outputBuilder.toString().trim()

            if (exitCode != 0) {
                // close() clears the slot, so a run stopped on purpose is not a crash.
                if (fileProcess !== p) {
                    return@withContext FileProcessResult(false, emptyList(), 0, totalTime, 0, null, "File processing cancelled")
                }
                val structuredError = errorLogBuffer.joinToString("\n")

                // These three exit codes mark the CPU as incompatible before the crash exception
                // is thrown. Any other nonzero code only throws.
                when (exitCode) {
                    -1073741795, 132, 134 -> CpuIncompatibilitySignal.markIncompatible()
                }

                // The crash exception is caught by the first handler below, which reports it and
                // rethrows it. It never turns into a failed result.
                throw RustProcessCrashException("LocalWhisper exited suspiciously with code $exitCode.\nNative C++ Logs:\n$structuredError")
            }

            if (output.isEmpty()) {
                return@withContext FileProcessResult(false, emptyList(), 0, totalTime, 0, null, "No output from LocalWhisper")
            }

            // The whole trimmed stdout is decoded as one RustTranscribeResult. A decode failure
            // falls into the generic handler and becomes a failed result starting with
            // "Exception:".
            val parsed = json.decodeFromString<RustTranscribeResult>(output)

            // Strip any bracketed markers left in the segment text and drop empty segments.
            val segments = parsed.segments.map { s ->
                MergedSegment(
                    s.text.replace(Regex("\\[.*?\\]"), "").trim(),
                    s.speaker_id ?: 0,
                    s.start * 10,
                    s.end * 10
                )
            }.filter { it.text.isNotEmpty() }

            // This is the audio length, not the wall time. For example, 95.5 seconds of audio
            // gives 95500.
            val totalTimeMs = (parsed.audio_duration_sec * 1000).toLong()
            // Speakers are counted after empty segments are dropped. When no segment survives, the
            // count is 0, which the result below reports as 1.
            val numSpeakers = segments.map { it.speaker_id }.distinct().size

            println("WhisperRustService: File processed in ${parsed.inference_time_ms}ms (whisper) + ${parsed.vad_time_ms}ms (vad) + ${parsed.diarize_time_ms}ms (diarize), ${segments.size} segments, $numSpeakers speakers, lang: ${parsed.detected_language}")

            SentryService.breadcrumb(
                category = "whisper",
                message = "processFile ok",
                data = mapOf(
                    "segments" to segments.size,
                    "speakers" to numSpeakers,
                    "vadMs" to parsed.vad_time_ms,
                    "whisperMs" to parsed.inference_time_ms,
                    "diarizationMs" to parsed.diarize_time_ms,
                    "modelLoadMs" to parsed.model_load_time_ms,
                    "gpuUsed" to parsed.gpu_used,
                    "audioSec" to parsed.audio_duration_sec,
                )
            )

            FileProcessResult(
                success = true,
                segments = segments,
                totalTimeMs = totalTimeMs,
                transcriptionTimeMs = parsed.inference_time_ms,
                numSpeakers = if (numSpeakers == 0) 1 else numSpeakers,
                detectedLanguage = parsed.detected_language,
                error = null,
                gpuUsed = parsed.gpu_used,
                modelLoadTimeMs = parsed.model_load_time_ms,
                vadTimeMs = parsed.vad_time_ms,
                inferenceTimeMs = parsed.inference_time_ms,
                diarizationTimeMs = parsed.diarize_time_ms
            )

        } catch (e: RustProcessCrashException) {
            // Crash exceptions are logged, captured with the model and diarization flag, and then
            // rethrown so the caller sees them. The finally block still runs.
            System.err.println("Fatal Native Crash Detected:")
            e.printStackTrace()
            SentryService.captureException(
                e,
                mapOf(
                    "source" to "whisper_rust_process_file",
                    "model" to model.id,
                    "skip_diarization" to skipDiarization.toString(),
                )
            )
            throw e
        } catch (e: Exception) {
            // Any other exception, including decode errors and I/O errors, is captured and turned
            // into a failed result instead of propagating.
            e.printStackTrace()
            SentryService.captureException(
                e,
                mapOf("source" to "whisper_rust_process_file", "model" to model.id)
            )
            FileProcessResult(false, emptyList(), 0, 0, 0, null, "Exception: ${e.message}")
        } finally {
            // The flag and the slot are reset on every exit: early returns inside try, the normal
            // result and the rethrow.
            isProcessingFile = false
            fileProcess = null
        }
    }

    /** Starts the engine in server mode with [model]. */
    suspend fun init(model: WhisperModel) {
        // Does nothing when the same model is already running in a live server process. A dead
        // process or a different model falls through to a restart.
        if (WhisperRustService.isInitialized && WhisperRustService.currentModel == model && WhisperRustService.process?.isAlive == true) return

        // Returns quietly while a file job runs. The engine stays not initialized, so transcribe
        // answers "Whisper Not Ready" until a later init succeeds.
        if (WhisperRustService.isProcessingFile) {
            println("WhisperRustService: Skipping init() — file processing is in progress")
            return
        }

        // Stops any previous server, whether it died or ran another model, before launching a new
        // one.
        WhisperRustService.close()

        try {
            val home = System.getProperty("user.home")

            // Packaged installs ship the native binaries in a bundled dir and run from there;
            // otherwise the binary and its shared libraries are extracted to the bin dir.
            val bundledNativeDir = NativeBinaryLocator.bundledBinaryDir()
            val binDir = bundledNativeDir ?: StorageUtils.binDir
            if (!binDir.exists()) binDir.mkdirs()

            val backendBinaryName = NativeBinary.fileName()
            val backendBinaryFile = File(binDir, backendBinaryName)

            // Unlike processFile, which extracts only when the binary is missing or not
            // executable, init re-extracts the binary and libraries on every start outside a
            // bundled tree, overwriting the existing files.
            if (bundledNativeDir != null) {
                println("WhisperRustService: Using bundled native dir ${binDir.absolutePath} (packaged install — no extraction).")
            } else {
                // 1. Prepare Backend Binary
                val neededLibs = WhisperRustService.bundledSharedLibs(WhisperRustService.os)
                val binaryExtracted = WhisperRustService.extractBundledResource(backendBinaryName, backendBinaryFile)
                if (binaryExtracted) {
                    neededLibs.forEach { libName ->
                        val targetLib = File(binDir, libName)
                        WhisperRustService.extractBundledResource(libName, targetLib)
                    }
                }
            }

            // This failure and the next two return without throwing or reporting, so callers only
            // see that isInitialized is still false.
            if (!backendBinaryFile.exists() || !backendBinaryFile.canExecute()) {
                println("WhisperRustService: Binary not found or not executable. Please ensure loomfyd is compiled or bundled.")
                return
            }

            // 2. Prepare Model File
            val modelsDir = StorageUtils.modelsDir
            if (!modelsDir.exists()) modelsDir.mkdirs()
            val modelFile = File(modelsDir, model.fileName)
            if (!modelFile.exists() || modelFile.length() == 0L) {
                println("WhisperRustService: Model ${model.fileName} not found. Please ensure it is downloaded.")
                return
            }

            if (!WhisperRustService.checkVulkanLoaderOrLog()) {
                return
            }

            // 3. Launch Server
            println("WhisperRustService: Starting ${backendBinaryFile.name} with model ${model.name}...")
            // Server mode takes the --server flag and the model path with no subcommand. GPU flags
            // are appended after them when a backend is available.
            val command = mutableListOf(backendBinaryFile.absolutePath, "--server", "--model", modelFile.absolutePath)

            val gpuAvailable = HardwareService.isCudaAvailable() || HardwareService.isVulkanAvailable() || HardwareService.isCoreMlAvailable()
            if (gpuAvailable) {
                val gpuDevice = HardwareService.pickBestVulkanDeviceIndex(backendBinaryFile)
                command.add("--gpu")
                command.add("--gpu-device")
                command.add(gpuDevice.toString())
                println("WhisperRustService: Using GPU device index $gpuDevice")
            }

            val pb = ProcessBuilder(command)
            pb.directory(binDir)
            // Let the binary find its shared libraries in binDir.
            LocalWhisperLauncher.applyLibraryPath(pb, binDir)

            WhisperRustService.process = pb.start()

            // Capture stderr in background, keeping the last MAX_ERROR_LINES lines
            val errorLogBuffer = Collections.synchronizedList(mutableListOf<String>())
            val MAX_ERROR_LINES = 50
            val errorStream = WhisperRustService.process!!.errorStream

            // This drains stderr like processFile does, but without progress parsing. The thread
            // keeps running for the server's lifetime and keeps the last 50 lines for the failure
            // message below.
            Thread {
                try {
                    BufferedReader(InputStreamReader(errorStream, Charsets.UTF_8)).use { reader ->
                        var line: String? = reader.readLine()
                        while (line != null) {
                            println("WhisperRustService [STDERR]: $line")
                            errorLogBuffer.add(line)
                            if (errorLogBuffer.size > MAX_ERROR_LINES) errorLogBuffer.removeAt(0)
                            line = reader.readLine()
                        }
                    }
                } catch (_: Exception) {}
            }.start()

            // Requests go out as raw bytes on stdin. Answers are read as UTF-8 lines from stdout.
            WhisperRustService.writer = DataOutputStream(WhisperRustService.process!!.outputStream)
            WhisperRustService.reader = BufferedReader(InputStreamReader(WhisperRustService.process!!.inputStream, Charsets.UTF_8))

            // Blocks until the server writes its first stdout line. Readiness is judged only by
            // the substring "ready". If the process exits before writing anything, the result is
            // null.
            val readyLine = WhisperRustService.reader?.readLine()
            if (readyLine?.contains("ready") == true) {
                WhisperRustService.isInitialized = true
                WhisperRustService.currentModel = model
                println("WhisperRustService: Backend initialized and ready.")
                SentryService.breadcrumb("whisper", "init ok", mapOf("model" to model.id, "gpuAvailable" to gpuAvailable))
            } else {
                println("WhisperRustService: Failed to initialize. Output: $readyLine")

                // Brief pause before reading the exit code
                Thread.sleep(200)
                // exitValue throws while the process is still alive. That case becomes null and is
                // treated below as a general failure, not a crash.
                val exitCode = try { WhisperRustService.process?.exitValue() } catch (e: IllegalThreadStateException) { null }

                // close() runs before the exceptions are built, so neither a dead nor a
                // still-running process stays attached to the streams.
                WhisperRustService.close()

                val structuredError = errorLogBuffer.joinToString("\n")
                // A nonzero exit code becomes a crash exception, with the CPU flag set for three
                // specific codes. An exit code of 0, or a process still running, leads to a plain
                // Exception.
                if (exitCode != null && exitCode != 0) {
                    if (exitCode == 132 || exitCode == 134 || exitCode == -1073741795) {
                        CpuIncompatibilitySignal.markIncompatible()
                    }
                    throw WhisperRustService.RustProcessCrashException("LocalWhisper Server exited suspiciously during init with code $exitCode.\nNative C++ Logs:\n$structuredError")
                }

                // This plain exception is caught by the generic handler below. It is logged and
                // captured but not rethrown, so init returns normally with isInitialized false.
                throw Exception("Whisper failed to initialize. Output: $readyLine\nLogs: $structuredError")
            }
        } catch (e: WhisperRustService.RustProcessCrashException) {
            // Crash exceptions are reported, the engine is closed again, and the exception is
            // rethrown to the caller.
            System.err.println("Fatal Native Crash Detected:")
            e.printStackTrace()
            SentryService.captureException(e, mapOf("source" to "whisper_rust_init", "model" to model.id))
            WhisperRustService.close()
            throw e
        } catch (e: Exception) {
            // Every other failure is reported and swallowed. The caller sees only that the engine
            // is not initialized.
            e.printStackTrace()
            SentryService.captureException(e, mapOf("source" to "whisper_rust_init", "model" to model.id))
            WhisperRustService.close()
        }
    }

    /**
     * Sends one block of samples to the running server and waits for its single JSON answer. When
     * no server is ready, it returns "Whisper Not Ready" as the text. Failures also come back as
     * text starting with "Error:", never as exceptions.
     */
    suspend fun transcribe(samples: FloatArray): WhisperRustService.TranscribeResult {
        if (!isInitialized || writer == null || reader == null) return WhisperRustService.TranscribeResult(
            "Whisper Not Ready"
        )

        return try {
            val startTime = System.currentTimeMillis()
            // The duration assumes 16 kHz samples, so 32000 samples give 2.0 seconds.
            val audioDurationSec = samples.size / 16000.0

            // Request frame: little-endian sample count followed by float32 samples.
            val headerBuf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
            headerBuf.putInt(samples.size)
            writer!!.write(headerBuf.array())

            val dataBuf = ByteBuffer.allocate(samples.size * 4).order(ByteOrder.LITTLE_ENDIAN)
            for (sample in samples) {
                dataBuf.putFloat(sample)
            }
            writer!!.write(dataBuf.array())
            // A single flush after the body hands the server the complete frame before this thread
            // blocks on the reply.
            writer!!.flush()

            // Exactly one line is read per request. A null line means the server closed its
            // stdout.
            val line = reader!!.readLine()
                ?: return WhisperRustService.TranscribeResult("Error: No response from server")

            val response =
                json.decodeFromString<WhisperRustService.TranscribeResponse>(line)
            val elapsed = System.currentTimeMillis() - startTime
            // rtFactor is the elapsed time over the audio time. For example, 500 ms for 2.0
            // seconds of audio gives 0.25. With no samples the duration is 0 and the division
            // yields Infinity or NaN, which only reaches the log.
            val rtFactor = elapsed / (audioDurationSec * 1000.0)

            // An error field takes precedence over any text in the same response.
            if (response.error != null) {
                println("WhisperRustService Error: ${response.error}")
                WhisperRustService.TranscribeResult("Error: ${response.error}")
            } else {
                val rawText = response.text ?: ""
                // The bracketed runs are stripped as in processFile. Speaker segments pass through
                // unchanged, without the times-ten scaling or the empty-text filtering that
                // processFile applies.
                val cleanText = rawText.replace(Regex("\\[.*?\\]"), "").trim()
                val segments = response.speaker_segments ?: emptyList()
                // The transcribed text appears in this log line only when AppConfig.isDev() is
                // true.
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
            // Write, read and decode exceptions become "Error: message" results. The engine fields
            // are left as they are.
            e.printStackTrace()
            WhisperRustService.TranscribeResult("Error: ${e.message}")
        }
    }

    /**
     * Run the Rust `aec` subcommand on [micFile] using [referenceFile] as the
     * echo reference. Returns a freshly-created tmp file containing the
     * echo-cleaned microphone samples, or null on any failure (missing or empty
     * input, binary missing, subprocess error, timeout).
     *
     * The input files are left in place.
     */
    internal suspend fun runAec(micFile: File, referenceFile: File): File? {
        return try {
            // Both inputs must exist and be non-empty. Otherwise null is returned before any file
            // is created.
            if (!micFile.exists() || micFile.length() == 0L) return null
            if (!referenceFile.exists() || referenceFile.length() == 0L) return null

            // Unlike the other two paths, AEC never extracts the binary. It runs only when the
            // binary is already present.
            val binaryDir = NativeBinaryLocator.bundledBinaryDir() ?: StorageUtils.binDir
            val binaryFile = File(binaryDir, NativeBinary.fileName())
            if (!binaryFile.exists() || !binaryFile.canExecute()) {
                println("WhisperRustService: AEC skipped — binary missing at ${binaryFile.absolutePath}")
                return null
            }

            // Outputs go to aec_tmp under dataDir. createTempFile picks a unique name, so
            // concurrent runs do not overwrite each other's results.
            val tmpDir = File(StorageUtils.dataDir, "aec_tmp").apply { mkdirs() }
            val outFile = File.createTempFile("aec_", "_mic_clean.wav", tmpDir)

            // The initial delay is always passed as 0 ms.
            val command = listOf(
                binaryFile.absolutePath,
                "aec",
                "--mic", micFile.absolutePath,
                "--reference", referenceFile.absolutePath,
                "--output", outFile.absolutePath,
                "--initial-delay-ms", "0",
            )

            println("WhisperRustService: Running AEC ${micFile.name} (ref ${referenceFile.name})")

            val started = System.currentTimeMillis()
            // redirectErrorStream merges stderr into stdout, so the single drain thread below
            // reads both.
            val process = ProcessBuilder(command)
                .directory(binaryDir)
                .apply { LocalWhisperLauncher.applyLibraryPath(this, binaryDir) }
                .redirectErrorStream(true)
                .start()

            // stdout is drained on its own thread so a full pipe cannot stall the child.
            val outputBuilder = StringBuilder()
            val outputThread = Thread {
                try {
                    process.inputStream.bufferedReader().use { outputBuilder.append(it.readText()) }
                } catch (_: Exception) {}
            }
            outputThread.start()

            // 2-minute hard timeout for the subprocess.
            val finished = process.waitFor(2, TimeUnit.MINUTES)
            // On timeout the process is killed forcibly. The untimed join that follows relies on
            // the killed process's output stream ending.
            if (!finished) process.destroyForcibly()
            outputThread.join()
            val text = outputBuilder.toString()

            if (!finished) {
                println("WhisperRustService: AEC timed out, output ignored. stdout=$text")
                outFile.delete()
                return null
            }

            val elapsed = System.currentTimeMillis() - started
            // On a nonzero exit, whatever partial output was written is deleted and null is
            // returned.
            if (process.exitValue() != 0) {
                println("WhisperRustService: AEC exited ${process.exitValue()} after ${elapsed}ms. stdout=$text")
                outFile.delete()
                return null
            }

            // A zero exit that still leaves the output missing or empty is treated as a failure
            // too.
            if (!outFile.exists() || outFile.length() == 0L) {
                println("WhisperRustService: AEC produced empty output, ignoring.")
                outFile.delete()
                return null
            }

            println("WhisperRustService: AEC done in ${elapsed}ms, output=${outFile.absolutePath} (${outFile.length()} bytes)")
            outFile
        } catch (e: Exception) {
            // Any exception, such as one from process start or temp-file creation, makes the
            // function return null.
            println("WhisperRustService: AEC threw ${e.message}")
            null
        }
    }

    // The engine's resources for this platform, under /native/<platform>/ on the class path.
    private fun nativeResourceDir(os: String): String = when {
        // Matching is by substring on the lowercased name. Anything without "windows" or "mac"
        // counts as Linux, where os.arch "aarch64" selects linux-arm64 and every other
        // architecture selects linux-x64.
        os.contains("windows") -> "native/windows-x64"
        os.contains("mac") -> "native/macos"
        else -> if (System.getProperty("os.arch") == "aarch64") "native/linux-arm64" else "native/linux-x64"
    }

    /** The shared libraries bundled next to the engine for [os]. */
    fun bundledSharedLibs(os: String): List<String> {
        val dir = nativeResourceDir(os)
        // When the platform directory is not on the class path, no libraries are listed.
        val url = WhisperRustService::class.java.getResource("/$dir") ?: return emptyList()
        // Inside a jar, the URL path looks like "file:/path/app.jar!/native/...". It is cut down
        // to "/path/app.jar" and URL-decoded, so %20 becomes a space. Entries under the directory
        // are then reduced to their last path segment. Outside a jar, the directory is listed
        // directly, and a null listing becomes an empty list.
        val names = if (url.protocol == "jar") {
            JarFile(URLDecoder.decode(url.path.removePrefix("file:").substringBefore("!/"), "UTF-8")).use { jar ->
                jar.entries().toList().map { it.name }.filter { it.startsWith("$dir/") }.map { it.substringAfterLast('/') }
            }
        } else File(url.toURI()).list()?.toList().orEmpty()
        // ".so" is matched anywhere in the name, so versioned names like libx.so.1 are kept.
        // ".dylib" and ".dll" must be suffixes.
        return names.filter { it.contains(".so") || it.endsWith(".dylib") || it.endsWith(".dll") }
    }

    /** Copies the bundled resource [name] to [target] and makes it executable; false when it isn't bundled. */
    fun extractBundledResource(name: String, target: File): Boolean {
        // The resource directory comes from the object's own os field. Returns false and leaves
        // target untouched when the resource is absent.
        val input = WhisperRustService::class.java.getResourceAsStream("/${nativeResourceDir(os)}/$name") ?: return false
        target.parentFile?.mkdirs()
        // Any existing target is overwritten. The result of setExecutable is not checked, so true
        // means only that the bytes were copied.
        input.use { src -> target.outputStream().use { src.copyTo(it) } }
        target.setExecutable(true)
        return true
    }

    /**
     * Failure results carry zero times, a null language and an error message. Success results have
     * a null error, a numSpeakers of at least 1, and a totalTimeMs equal to the audio length.
     */
    data class FileProcessResult(
        val success: Boolean,
        val segments: List<MergedSegment>,
        val totalTimeMs: Long,
        val transcriptionTimeMs: Long,
        val numSpeakers: Int,
        val detectedLanguage: String?,
        val error: String?,
        val gpuUsed: Boolean = false,
        val modelLoadTimeMs: Long = 0,
        val vadTimeMs: Long = 0,
        val inferenceTimeMs: Long = 0,
        val diarizationTimeMs: Long = 0,
    )

    /**
     * Times are in milliseconds, scaled from the engine's centiseconds. speaker_id is 0 whenever
     * the engine gave none.
     */
    data class MergedSegment(val text: String, val speaker_id: Int, val start_ms: Long, val end_ms: Long)

    /** The engine's `transcribe` answer on stdout; segment times are in centiseconds. */
    @Serializable
    data class RustTranscribeResult(
        val segments: List<RustSegment> = emptyList(),
        val audio_duration_sec: Double = 0.0,
        val inference_time_ms: Long = 0,
        val vad_time_ms: Long = 0,
        val diarize_time_ms: Long = 0,
        val model_load_time_ms: Long = 0,
        val gpu_used: Boolean = false,
        val detected_language: String? = null,
    )

    /**
     * An absent speaker_id decodes to null. start and end have no defaults, so a segment without
     * them makes the whole answer fail to decode.
     */
    @Serializable
    data class RustSegment(val text: String, val speaker_id: Int? = null, val start: Long, val end: Long)

    /** A progress line the engine writes on stderr. */
    @Serializable
    data class ProgressUpdate(val progress: Int, val stage: String)

    /**
     * Marks an abnormal native exit. processFile and init rethrow it after reporting, whereas they
     * absorb other exceptions.
     */
    class RustProcessCrashException(message: String) : Exception(message)

    /** A server-mode answer: the text and the speakers' segments. */
    data class TranscribeResult(val text: String, val segments: List<RustSegment> = emptyList())

    /** The engine's one JSON line per server-mode request. */
    @Serializable
    data class TranscribeResponse(
        val text: String? = null,
        val error: String? = null,
        val speaker_segments: List<RustSegment>? = null,
        val time_ms: Long = 0,
        val lang: String? = null,
    )
}
