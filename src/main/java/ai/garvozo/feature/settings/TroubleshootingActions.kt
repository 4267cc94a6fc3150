package ai.garvozo.feature.settings

import ai.garvozo.util.StorageUtils
import java.io.File

/**
 * Local maintenance operations exposed in the advanced Troubleshooting section.
 */
object TroubleshootingActions {

    /**
     * Removes engine binaries (file names containing `loomfyd`) from [StorageUtils.binDir].
     * Returns whether all matched files were removed.
     */
    fun deleteLocalEngineBinary(): Boolean {
        val binDir = StorageUtils.binDir
        // A missing bin directory means there is nothing to remove, so this counts as success.
        if (!binDir.exists()) return true
        // A null listing also returns true. Names match regardless of case.
        val files = binDir.listFiles { f ->
            f.isFile && (f.name.contains("loomfyd", ignoreCase = true))
        } ?: return true
        var allDeleted = true
        for (f in files) {
            // Deletion keeps going after a failure so every match is tried.
            if (!f.delete()) {
                allDeleted = false
            }
        }
        return allDeleted
    }

    /** Removes all models from [StorageUtils.modelsDir] and recreates the empty directory. */
    fun deleteAllModels(): Boolean {
        val modelsDir = StorageUtils.modelsDir
        if (!modelsDir.exists()) return true
        val ok = modelsDir.deleteRecursively()
        // The directory is recreated even after a partial delete, and the mkdirs result is not
        // reported.
        modelsDir.mkdirs()
        return ok
    }

    /**
     * Deletes Preferences DataStore backing files for `settings.preferences_pb` under [StorageUtils.appDataDir].
     * Returns whether all matched files were removed.
     */
    fun deleteSettingsDataStore(): Boolean {
        val dir = StorageUtils.appDataDir
        var allDeleted = true
        val pb = File(dir, "settings.preferences_pb")
        // An absent file is not a failure; only a failed delete is.
        if (pb.exists() && !pb.delete()) allDeleted = false
        // Also remove sidecar files whose names start with the settings file name
        dir.listFiles { f ->
            f.isFile && f.name.startsWith("settings.preferences_pb") &&
                f.name != "settings.preferences_pb"
        }?.forEach { if (!it.delete()) allDeleted = false }
        return allDeleted
    }

    /** Removes the on-disk account cache JSON and any `.tmp` sidecar in [StorageUtils.appDataDir]. */
    fun deleteAccountCache(): Boolean {
        val dir = StorageUtils.appDataDir
        var allDeleted = true
        val f = File(dir, "account_cache.json")
        // Each file is tried on its own, so the tmp file is still removed if this delete fails.
        if (f.exists() && !f.delete()) allDeleted = false
        val tmp = File(dir, "account_cache.json.tmp")
        if (tmp.exists() && !tmp.delete()) allDeleted = false
        return allDeleted
    }
}
