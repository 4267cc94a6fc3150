package ai.garvozo.feature.record.service

import ai.garvozo.audiocapture.NativeBinary
import ai.garvozo.audiocapture.NativeBinaryLocator
import ai.garvozo.service.LocalWhisperLauncher
import ai.garvozo.util.StorageUtils
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Run the Rust `aec` subcommand on [micFile] using [referenceFile] as the
 * echo reference. Returns a freshly-created tmp file containing the
 * echo-cleaned microphone samples, or null on any failure (missing or empty
 * input, binary missing, subprocess error, timeout).
 *
 * The input files are left in place.
 */
internal suspend fun WhisperRustService.runAec(micFile: File, referenceFile: File): File? {
    // Any exception below is caught and turned into null, so callers only ever see a file or null.
    return try {
        if (!micFile.exists() || micFile.length() == 0L) return null
        if (!referenceFile.exists() || referenceFile.length() == 0L) return null

        // The bundled binary directory wins; the storage bin directory is used only when no
        // bundled one is found.
        val binaryDir = NativeBinaryLocator.bundledBinaryDir() ?: StorageUtils.binDir
        val binaryFile = File(binaryDir, NativeBinary.fileName())
        if (!binaryFile.exists() || !binaryFile.canExecute()) {
            println("WhisperRustService: AEC skipped — binary missing at ${binaryFile.absolutePath}")
            return null
        }

        val tmpDir = File(StorageUtils.dataDir, "aec_tmp").apply { mkdirs() }
        // createTempFile creates an empty file now, so its existence alone never proves the
        // subprocess wrote output.
        val outFile = File.createTempFile("aec_", "_mic_clean.wav", tmpDir)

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
        // stderr is merged into stdout so one read captures the whole log for the failure
        // messages.
        val process = ProcessBuilder(command)
            .directory(binaryDir)
            .apply { LocalWhisperLauncher.applyLibraryPath(this, binaryDir) }
            .redirectErrorStream(true)
            .start()

        // 2-minute hard timeout for the subprocess.
        val finished = process.waitFor(2, TimeUnit.MINUTES)
        val text = process.inputStream.bufferedReader().use { it.readText() }

        if (!finished) {
            process.destroyForcibly()
            println("WhisperRustService: AEC timed out, output ignored. stdout=$text")
            // Every failure path deletes the temp output; the caller owns and must remove the
            // returned file.
            outFile.delete()
            return null
        }

        val elapsed = System.currentTimeMillis() - started
        if (process.exitValue() != 0) {
            println("WhisperRustService: AEC exited ${process.exitValue()} after ${elapsed}ms. stdout=$text")
            outFile.delete()
            return null
        }

        // Checks length as well as existence, because the pre-created temp file stays 0 bytes if
        // nothing was written.
        if (!outFile.exists() || outFile.length() == 0L) {
            println("WhisperRustService: AEC produced empty output, ignoring.")
            outFile.delete()
            return null
        }

        println("WhisperRustService: AEC done in ${elapsed}ms, output=${outFile.absolutePath} (${outFile.length()} bytes)")
        outFile
    } catch (e: Exception) {
        println("WhisperRustService: AEC threw ${e.message}")
        null
    }
}
