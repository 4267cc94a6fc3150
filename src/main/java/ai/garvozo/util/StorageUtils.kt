/*
 * Resolves per-platform folders for settings, app data and recordings, plus the models, bin and
 * native subfolders of the data folder. Each property is a getter that recomputes its path on
 * every access and creates the folder when it does not exist, so callers get the path without a
 * separate setup step.
 */
package ai.garvozo.util

import java.io.File

object StorageUtils {
    /**
     * Roaming settings location: %APPDATA%\Garvozo on Windows, falling back to AppData/Roaming
     * under the home folder, and ~/.config/Garvozo on systems other than Windows and macOS.
     */
    val appDataDir: File
        get() {
            val os = System.getProperty("os.name").lowercase()
            val userHome = System.getProperty("user.home")
            val dir = when {
                os.contains("win") -> {
                    val appData = System.getenv("APPDATA")
                    if (appData != null) File(appData, "Garvozo")
                    else File(userHome, "AppData/Roaming/Garvozo")
                }
                os.contains("mac") -> File(userHome, "Library/Application Support/Garvozo")
                else -> File(userHome, ".config/Garvozo")
            }
            if (!dir.exists()) dir.mkdirs()
            return dir
        }

    /**
     * Same scheme as appDataDir, but Windows uses LOCALAPPDATA and other systems use
     * ~/.local/share; on macOS both resolve to the same folder.
     */
    val dataDir: File
        get() {
            val os = System.getProperty("os.name").lowercase()
            val userHome = System.getProperty("user.home")
            val dir = when {
                os.contains("win") -> {
                    val localAppData = System.getenv("LOCALAPPDATA")
                    if (localAppData != null) File(localAppData, "Garvozo")
                    else File(userHome, "AppData/Local/Garvozo")
                }
                os.contains("mac") -> File(userHome, "Library/Application Support/Garvozo")
                else -> File(userHome, ".local/share/Garvozo")
            }
            if (!dir.exists()) dir.mkdirs()
            return dir
        }

    /**
     * Based on the home folder rather than on dataDir, e.g. ~/Documents/Garvozo/Recordings.
     */
    val recordingsDir: File
        get() {
            val userHome = System.getProperty("user.home")
            val docs = File(userHome, "Documents")
            // Without a Documents folder this becomes ~/Garvozo/Recordings.
            val baseDir = if (docs.exists()) docs else File(userHome)
            
            val dir = File(baseDir, "Garvozo/Recordings")
            // mkdirs also creates the intermediate Garvozo folder.
            if (!dir.exists()) dir.mkdirs()
            return dir
        }
        
    /**
     * Reading dataDir here first creates the data folder if it is missing.
     */
    val modelsDir: File
        get() {
            val dir = File(dataDir, "models")
            if (!dir.exists()) dir.mkdirs()
            return dir
        }
        
    val binDir: File
        get() {
            val dir = File(dataDir, "bin")
            if (!dir.exists()) dir.mkdirs()
            return dir
        }

    val nativeDir: File
        get() {
            val dir = File(dataDir, "native")
            if (!dir.exists()) dir.mkdirs()
            return dir
        }
}
