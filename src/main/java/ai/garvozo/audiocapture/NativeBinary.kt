package ai.garvozo.audiocapture

/**
 * The native engine binary's file name: `loomfyd`, with `.exe` on Windows (the name the
 * troubleshooting action deletes and the engine's messages give).
 */
object NativeBinary {
    fun fileName(): String =
        if (System.getProperty("os.name").lowercase().contains("win")) "loomfyd.exe" else "loomfyd"
}
