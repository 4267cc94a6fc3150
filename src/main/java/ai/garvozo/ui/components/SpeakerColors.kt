package ai.garvozo.ui.components

import androidx.compose.ui.graphics.Color
import kotlin.math.abs

/**
 * Predefined color palette for speaker avatars.
 * Used to assign consistent, visually distinct colors to speakers.
 */
private val speakerColors = listOf(
    Color(0xFF2196F3),  // Blue
    Color(0xFFE91E63),  // Pink
    Color(0xFF4CAF50),  // Green
    Color(0xFFFF9800),  // Orange
    Color(0xFF9C27B0),  // Purple
    Color(0xFF00BCD4),  // Cyan
    Color(0xFFFFC107),  // Amber
    Color(0xFF795548),  // Brown
    Color(0xFF607D8B),  // Blue Gray
    Color(0xFFCDDC39),  // Lime
)

/**
 * Gets a consistent color for a speaker based on their ID.
 * @param speakerId The speaker's index/ID (-1 for user)
 * @return A color from the predefined palette
 */
fun getSpeakerColor(speakerId: Int): Color {
    // User speaker gets a unique color
    if (speakerId == -1) {
        // The user color is kept outside the palette, so no other speaker shares it.
        return Color(0xFF66BB6A) // Light Green for user
    }
    
    // Use modulo to cycle through colors for speakers
    val index = abs(speakerId.hashCode()) % speakerColors.size
    // Int.hashCode() is the value itself, so speakerId 12 gives 12 % 10 = 2, which is Green. Ids
    // ten apart share a color.
    return speakerColors[index]
}
