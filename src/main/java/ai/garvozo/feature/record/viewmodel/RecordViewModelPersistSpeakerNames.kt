/*
 * Encodes speaker-name overrides as a JSON object from speaker number to name and sends it to the
 * history repository for the session, ignoring any failure.
 */
package ai.garvozo.feature.record.viewmodel

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal suspend fun RecordViewModel.persistSpeakerNames(overrides: Map<Int, String>, sid: String) {
    try {
        val encoded = Json.encodeToString(
            kotlinx.serialization.builtins.MapSerializer(
                Int.serializer(),
                String.serializer(),
            ),
            overrides,
        )
        historyRepository.updateSpeakerNames(sid, encoded).collect {}
    } catch (e: Exception) {
        // Best effort: a failed speaker-name update is ignored.
    }
}
