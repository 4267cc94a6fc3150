/*
 * Bundles a transcript entry's speaker id, display labels and text.
 */
package ai.garvozo.feature.record.view

data class TranscriptUiModel(
    val speakerId: Int,
    val displayName: String,
    val avatarName: String,
    val text: String,
)
