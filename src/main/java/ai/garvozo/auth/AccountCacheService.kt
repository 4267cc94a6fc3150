/*
 * Stores a single UserAccountDto as JSON in account_cache.json under the given directory. save
 * writes a sibling .tmp file and moves it over the target, atomically where the file system
 * allows, so a reader does not see a half-written file. Each of load, save and clear catches any
 * Exception, prints it, and falls back to null or to doing nothing.
 */
package ai.garvozo.auth

import ai.garvozo.util.StorageUtils
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.serialization.json.Json

/** JSON file cache in platform app data dir (permission 600; atomic write) */
class AccountCacheService(cacheDir: File = StorageUtils.appDataDir) : AccountCache {

    private val cacheFile = File(cacheDir, "account_cache.json")
    /**
     * ignoreUnknownKeys lets a file holding extra fields still decode, and encodeDefaults also
     * writes fields that keep their default values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    override fun load(): UserAccountDto? =
        try {
            if (!cacheFile.exists()) null
            else cacheFile.readText().takeIf { it.isNotBlank() }?.let {
                json.decodeFromString(UserAccountDto.serializer(), it)
            }
        } catch (e: Exception) {
            println("[AccountCache] Failed to load cache: ${e.message}")
            null
        }

    override fun save(account: UserAccountDto) {
        try {
            cacheFile.parentFile?.takeIf { !it.exists() }?.mkdirs()
            // The temp file sits in the same directory so that the move is a rename within one
            // file system.
            val tmp = File(cacheFile.parentFile, cacheFile.name + ".tmp")
            tmp.writeText(json.encodeToString(UserAccountDto.serializer(), account))
            try {
                Files.move(
                    tmp.toPath(),
                    cacheFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // This fallback still replaces the old file, but the replacement is not atomic.
                Files.move(tmp.toPath(), cacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            try {
                // Permissions are set after the move so they apply to the final file; file systems
                // without POSIX support skip this step.
                Files.setPosixFilePermissions(
                    cacheFile.toPath(),
                    PosixFilePermissions.fromString("rw-------"),
                )
            } catch (_: UnsupportedOperationException) {
                // File system without POSIX permissions
            }
        } catch (e: Exception) {
            println("[AccountCache] Failed to save cache: ${e.message}")
        }
    }

    override fun clear() {
        try {
            // delete returns false for a missing file and that result is ignored, so clearing an
            // absent cache does nothing.
            cacheFile.delete()
        } catch (e: Exception) {
            println("[AccountCache] Failed to clear cache: ${e.message}")
        }
    }
}
