package ai.garvozo.update

/**
 * Version comparison for `MAJOR.MINOR.PATCH` strings with an optional pre-release suffix
 * (`-alpha`, `-rc.1`). Build metadata (`+sha.abc1234`) is discarded, never compared.
 *
 * Rules implemented:
 * - Numeric parts compared part-by-part as integers. Missing trailing parts are
 *   treated as `0` (so `1.0` == `1.0.0`).
 * - A version WITHOUT a pre-release suffix has HIGHER precedence than one WITH one for the same
 *   numeric parts (`1.0.0-rc.1` < `1.0.0`).
 * - Two versions both carrying a pre-release suffix: the suffixes are compared as plain strings.
 */
internal data class SemVer(
    /** [major, minor, patch, ...] — missing parts are read as 0. */
    val parts: IntArray,
    /** Pre-release suffix without the leading '-', or null if stable. */
    val preRelease: String? = null,
) : Comparable<SemVer> {

    /**
     * Missing parts read as 0, so 1.2 against 1.2.0 compares 0 with 0 at index 2 and stays equal.
     */
    override fun compareTo(other: SemVer): Int {
        val maxLen = maxOf(this.parts.size, other.parts.size)
        for (i in 0 until maxLen) {
            val a = this.parts.getOrElse(i) { 0 }
            val b = other.parts.getOrElse(i) { 0 }
            if (a != b) return a.compareTo(b)
        }
        // Numeric core is equal — resolve the pre-release precedence.
        return when {
            this.preRelease == null && other.preRelease == null -> 0
            this.preRelease == null -> 1 // no pre-release > with pre-release
            other.preRelease == null -> -1
            else -> this.preRelease.compareTo(other.preRelease)
        }
    }

    /**
     * Overridden because data-class equality would compare the IntArray by reference; delegating
     * to compareTo makes 1.0 equal 1.0.0.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SemVer) return false
        return this.compareTo(other) == 0
    }

    override fun hashCode(): Int {
        // Stable hash consistent with compareTo for trailing-zero equivalence (1.0 == 1.0.0).
        val trimmed = parts.copyOf().let { arr ->
            var end = arr.size
            // Drops trailing zeros but keeps at least one part, so [1,0,0] hashes as [1] and [0,0]
            // as [0], matching equals.
            while (end > 1 && arr[end - 1] == 0) end--
            arr.copyOf(end)
        }
        return 31 * trimmed.contentHashCode() + (preRelease?.hashCode() ?: 0)
    }

    companion object {
        /**
         * Parses [raw] (e.g. `1.10.0`, `1.0.0-rc.1`, `0.1.6-alpha`, `1.0.0-alpha.10+sha.abc`).
         * Returns null if the input is empty, the pre-release suffix is empty, or the numeric
         * core is malformed.
         */
        fun parse(raw: String): SemVer? {
            // Strip build metadata first (ignored for precedence).
            val noBuild = raw.substringBefore('+').trim()
            // Blank input or input starting with '+' ends here.
            if (noBuild.isEmpty()) return null

            // Only the first '-' splits, so "1.0.0-alpha-2" keeps "alpha-2" as the pre-release.
            val dash = noBuild.indexOf('-')
            val numeric: String
            val preRelease: String?
            if (dash < 0) {
                numeric = noBuild
                preRelease = null
            } else {
                numeric = noBuild.substring(0, dash)
                val pre = noBuild.substring(dash + 1)
                // A bare trailing '-' with no identifiers is malformed.
                if (pre.isEmpty()) return null
                preRelease = pre
            }

            // An empty part ("1..0", "" before a leading '-') or a value beyond Int range fails
            // toIntOrNull and returns null.
            val partStrings = numeric.split('.')
            val parts = IntArray(partStrings.size) { i ->
                partStrings[i].toIntOrNull() ?: return null // non-numeric core part -> malformed
            }
            // Negative core parts are malformed.
            if (parts.any { it < 0 }) return null
            return SemVer(parts = parts, preRelease = preRelease)
        }
    }
}
