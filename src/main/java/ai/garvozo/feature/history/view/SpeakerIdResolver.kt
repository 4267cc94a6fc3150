package ai.garvozo.feature.history.view

import ai.garvozo.ui.components.processSpeakerText

/** Parses server-stored speaker names (Map<String, String>) to Map<Int, String>. */
internal fun parseUserSpeakerNames(serverNames: Map<String, String>): Map<Int, String> =
    serverNames.mapNotNull { (k, v) -> k.toIntOrNull()?.let { it to v } }.toMap()

/** Resolves the speaker id from its display name, falling back to "Speaker N" parsing or the given index. */
internal fun resolveSpeakerId(displayName: String, nameToId: Map<String, Int>, fallbackIndex: Int): Int =
    nameToId[displayName]
        ?: displayName.removePrefix("Speaker ").toIntOrNull()
        ?: fallbackIndex

/** Builds contributors from id-keyed contributions; id -1 is the microphone user. */
internal fun buildTopicContributors(
    contributions: Map<String, String>,
    speakerNames: Map<Int, String>,
    micName: String,
    defaultSpeakerFmt: String
): List<TopicContributor> = contributions.mapNotNull { (key, text) ->
    val id = key.toIntOrNull() ?: return@mapNotNull null
    // -1 always maps to micName, even if speakerNames has a -1 entry. Other ids without a name
    // fall back to defaultSpeakerFmt formatted with the id, e.g. 3 fills its placeholder with 3.
    val name = when (id) {
        -1 -> micName
        else -> speakerNames[id] ?: defaultSpeakerFmt.format(id)
    }
    // The contribution text is processed with the same names and fallback format as the
    // contributor name.
    TopicContributor(id, name, processSpeakerText(text, speakerNames, defaultSpeakerFmt))
}
