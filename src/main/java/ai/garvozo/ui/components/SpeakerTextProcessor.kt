package ai.garvozo.ui.components

/**
 * Replaces speaker IDs in text with speaker names.
 * Handles various formats like [SPEAKER_0], Speaker 0, [Speaker 0], `[SPEAKER_0]`, etc.
 *
 * @param text The text containing speaker identifiers
 * @param speakerNames Map of speaker IDs to their names
 * @param defaultSpeakerFmt Format used for remaining [SPEAKER_n] tags, receives the ID
 * @return Text with speaker IDs replaced by names
 */
fun processSpeakerText(
    text: String,
    speakerNames: Map<Int, String>,
    defaultSpeakerFmt: String
): String {
    var processedText = text
    
    // "[Speaker n]" is replaced before "Speaker n". In the other order, the brackets would be left
    // around the name.
    for ((speakerId, speakerName) in speakerNames) {
        processedText = processedText
            .replace("`[SPEAKER_${speakerId}]`", speakerName)
            .replace("[SPEAKER_${speakerId}]", speakerName)
            .replace("[Speaker $speakerId]", speakerName)
            .replace(Regex("Speaker $speakerId(?!\\d)")) { speakerName }
    }
    
    // Fallback to generic speaker label for unnamed speakers
    val regex = Regex("\\[SPEAKER_(\\d+)]")
    // Only tags still left after the name pass reach here, so named speakers are never
    // overwritten.
    return regex.replace(processedText) { matchResult ->
        val id = matchResult.groupValues[1].toIntOrNull() ?: 0
        // The format receives an Int, so its specifier must accept an integer, for example
        // "Speaker %d".
        String.format(defaultSpeakerFmt, id)
    }
}
