/*
 * Holds per-section include flags for an export, all on by default.
 */
package ai.garvozo.feature.export

data class ExportSections(
    val summary: Boolean = true,
    val topics: Boolean = true,
    val analysis: Boolean = true,
    val keywords: Boolean = true,
    val timeline: Boolean = true,
    val transcript: Boolean = true,
) {
    /**
     * False only when all six flags are off.
     */
    fun hasAnySelected(): Boolean =
        summary || topics || analysis || keywords || timeline || transcript
}
