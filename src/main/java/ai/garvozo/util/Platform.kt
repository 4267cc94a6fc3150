/*
 * Classifies the host operating system from the os.name property and exposes boolean checks for
 * each family.
 */
package ai.garvozo.util

object Platform {
    /**
     * Lazy, so os.name is read once on first access and cached for the process.
     */
    val current: OperatingSystem by lazy {
        val osName = System.getProperty("os.name").lowercase()
        when {
            osName.contains("mac") -> OperatingSystem.MACOS
            osName.contains("win") -> OperatingSystem.WINDOWS
            // Only reached after the mac and win checks fail.
            osName.contains("nux") || osName.contains("nix") -> OperatingSystem.LINUX
            else -> OperatingSystem.UNKNOWN
        }
    }
    
    val isMacOS: Boolean get() = current == OperatingSystem.MACOS
    val isWindows: Boolean get() = current == OperatingSystem.WINDOWS
    val isLinux: Boolean get() = current == OperatingSystem.LINUX
}
