/*
 * Operating system families, with UNKNOWN for any unmatched os.name value.
 */
package ai.garvozo.util

enum class OperatingSystem {
    MACOS, WINDOWS, LINUX, UNKNOWN
}
