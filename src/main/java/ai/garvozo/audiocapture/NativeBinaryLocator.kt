package ai.garvozo.audiocapture

import java.io.File

/**
 * Where a packaged install keeps the native binaries: the folder named by the `GARVOZO_NATIVE_DIR`
 * environment variable, else the packaged app's resources folder
 * (`compose.application.resources.dir`). Null outside a packaged install, where callers extract
 * the binary into the app's own bin folder.
 */
object NativeBinaryLocator {
    fun bundledBinaryDir(): File? =
        (System.getenv("GARVOZO_NATIVE_DIR")?.takeIf { it.isNotBlank() }
            ?: System.getProperty("compose.application.resources.dir"))?.let { File(it) }
}
