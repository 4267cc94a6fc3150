/*
 * Builds an update_speakers JSON message from speaker ids and names and sends it through the
 * streamer when one exists.
 */
package ai.garvozo.feature.record.viewmodel

internal suspend fun RecordViewModel.sendSpeakerUpdate(newMap: Map<Int, String>) {
    try {
        // Backslashes are escaped before quotes.
        val mapJson = newMap.entries.joinToString(",") {
            "\"${it.key}\":\"${it.value.replace("\\", "\\\\").replace("\"", "\\\"")}\""
        }
        val msg = """{"type":"update_speakers","speakers":{$mapJson}}"""
        system.streamer?.sendText?.invoke(msg)
    } catch (e: Exception) {
        // Send failures are ignored
    }
}
