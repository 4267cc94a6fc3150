package ai.garvozo.service

import java.io.File

/**
 * Builds a [ProcessBuilder] for running a bundled binary with its
 * bin dir on the dynamic library search path.
 */
object LocalWhisperLauncher {

    /**
     * Build the `ProcessBuilder` to invoke `binary` with `args`.
     * The bin's parent dir is added to the right env var
     * (`DYLD_LIBRARY_PATH` / `LD_LIBRARY_PATH`) and set as the
     * working directory.
     */
    fun processBuilder(binary: File, args: List<String>): ProcessBuilder =
        ProcessBuilder(listOf(binary.absolutePath) + args).apply {
            // A bare relative filename has no parent, so the child keeps this process's working
            // directory and library path.
            binary.parentFile?.let { directory(it) }
            applyLibraryPath(this, binary.parentFile)
        }

    /** Convenience overload for vararg args. */
    fun processBuilder(binary: File, vararg args: String): ProcessBuilder =
        processBuilder(binary, args.toList())

    /**
     * Add `libDir` to the dyld / `LD_LIBRARY_PATH` search path.
     * Mutates `pb.environment()` in place. No-op when `libDir` is
     * null. Picks the env var based on `os.name`: `DYLD_LIBRARY_PATH`
     * for macOS, leaves the env alone on Windows, and
     * `LD_LIBRARY_PATH` for everything else.
     */
    fun applyLibraryPath(pb: ProcessBuilder, libDir: File?) {
        if (libDir == null) return
        val path = libDir.absolutePath
        val env = pb.environment()
        val os = System.getProperty("os.name").lowercase()
        when {
            // Only this builder's environment changes; the JVM's own stays as it is.
            os.contains("mac") -> env["DYLD_LIBRARY_PATH"] = prepend(env["DYLD_LIBRARY_PATH"], path)
            os.contains("win") -> Unit // Windows: env left unchanged
            else -> env["LD_LIBRARY_PATH"] = prepend(env["LD_LIBRARY_PATH"], path)
        }
    }

    private fun prepend(existing: String?, dir: String): String {
        // An empty or missing value yields just dir, with no trailing ":" entry. Otherwise dir
        // goes first so bundled libraries win, e.g. "/opt/bin" with "/usr/lib" gives
        // "/opt/bin:/usr/lib".
        return if (existing.isNullOrEmpty()) dir else "$dir:$existing"
    }
}
