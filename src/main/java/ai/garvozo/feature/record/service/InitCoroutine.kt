package ai.garvozo.feature.record.service

import ai.garvozo.audiocapture.NativeBinary
import ai.garvozo.audiocapture.NativeBinaryLocator
import ai.garvozo.service.CpuIncompatibilitySignal
import ai.garvozo.service.HardwareService
import ai.garvozo.service.LocalWhisperLauncher
import ai.garvozo.telemetry.SentryService
import ai.garvozo.util.StorageUtils

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.InputStreamReader
import java.util.Collections

private class InitCoroutine(private val model: WhisperLocalService.WhisperModel) {
    suspend fun run() {
        // Reuse only applies when all three hold: initialized, same model, and a live process. A
        // dead process or a model change falls through to a full restart.
        if (WhisperRustService.isInitialized && WhisperRustService.currentModel == model && WhisperRustService.process?.isAlive == true) return

        // Returns without closing, so the process serving the file job is not torn down.
        if (WhisperRustService.isProcessingFile) {
            println("WhisperRustService: Skipping init() — file processing is in progress")
            return
        }

        // Any previous process is closed before a new one is started, including one for another
        // model.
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

            if (bundledNativeDir != null) {
                println("WhisperRustService: Using bundled native dir ${binDir.absolutePath} (packaged install — no extraction).")
            } else {
                // 1. Prepare Backend Binary
                val neededLibs = WhisperRustService.bundledSharedLibs(WhisperRustService.os)
                // Shared libraries are extracted only when the binary extraction reports true. On
                // false, the libraries in binDir are left as they are.
                val binaryExtracted = WhisperRustService.extractBundledResource(backendBinaryName, backendBinaryFile)
                if (binaryExtracted) {
                    neededLibs.forEach { libName ->
                        val targetLib = File(binDir, libName)
                        WhisperRustService.extractBundledResource(libName, targetLib)
                    }
                }
            }

            // This check runs for both the bundled and the extracted path.
            if (!backendBinaryFile.exists() || !backendBinaryFile.canExecute()) {
                println("WhisperRustService: Binary not found or not executable. Please ensure loomfyd is compiled or bundled.")
                return
            }

            // 2. Prepare Model File
            val modelsDir = StorageUtils.modelsDir
            if (!modelsDir.exists()) modelsDir.mkdirs()
            val modelFile = File(modelsDir, model.fileName)
            // A zero-length model file counts as missing.
            if (!modelFile.exists() || modelFile.length() == 0L) {
                println("WhisperRustService: Model ${model.fileName} not found. Please ensure it is downloaded.")
                return
            }

            if (!WhisperRustService.checkVulkanLoaderOrLog()) {
                return
            }

            // 3. Launch Server
            println("WhisperRustService: Starting ${backendBinaryFile.name} with model ${model.name}...")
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

            // Stderr is drained on its own thread, so the child does not stall on a full stderr
            // pipe while this thread blocks on stdout.
            Thread {
                try {
                    BufferedReader(InputStreamReader(errorStream, Charsets.UTF_8)).use { reader ->
                        var line: String? = reader.readLine()
                        while (line != null) {
                            println("WhisperRustService [STDERR]: $line")
                            errorLogBuffer.add(line)
                            // Keeps at most MAX_ERROR_LINES entries. The 51st line evicts the
                            // oldest.
                            if (errorLogBuffer.size > MAX_ERROR_LINES) errorLogBuffer.removeAt(0)
                            line = reader.readLine()
                        }
                    }
                } catch (_: Exception) {}
            }.start()

            WhisperRustService.writer = DataOutputStream(WhisperRustService.process!!.outputStream)
            WhisperRustService.reader = BufferedReader(InputStreamReader(WhisperRustService.process!!.inputStream, Charsets.UTF_8))

            // Blocks until the first stdout line arrives. If the process exits first, this is null
            // and takes the failure branch.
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
                // exitValue() throws while the process is still alive. In that case the code is
                // null and only the generic exception is thrown.
                val exitCode = try { WhisperRustService.process?.exitValue() } catch (e: IllegalThreadStateException) { null }

                WhisperRustService.close()

                val structuredError = errorLogBuffer.joinToString("\n")
                // A non-zero exit becomes a crash exception. A zero exit or a still-running
                // process falls through to the generic exception.
                if (exitCode != null && exitCode != 0) {
                    // These exit codes flag the CPU as incompatible before the crash is thrown.
                    if (exitCode == 132 || exitCode == 134 || exitCode == -1073741795) {
                        CpuIncompatibilitySignal.markIncompatible()
                    }
                    throw WhisperRustService.RustProcessCrashException("LocalWhisper Server exited suspiciously during init with code $exitCode.\nNative C++ Logs:\n$structuredError")
                }

                throw Exception("Whisper failed to initialize. Output: $readyLine\nLogs: $structuredError")
            }
        } catch (e: WhisperRustService.RustProcessCrashException) {
            System.err.println("Fatal Native Crash Detected:")
            e.printStackTrace()
            SentryService.captureException(e, mapOf("source" to "whisper_rust_init", "model" to model.id))
            WhisperRustService.close()
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            SentryService.captureException(e, mapOf("source" to "whisper_rust_init", "model" to model.id))
            WhisperRustService.close()
        }
    }
}
