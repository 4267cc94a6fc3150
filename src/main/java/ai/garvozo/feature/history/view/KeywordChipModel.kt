package ai.garvozo.feature.history.view

/**
 * UI model for keyword chips bar.
 */
internal data class KeywordChipModel(
    val keyword: String,
    val count: Int,
    val firstRelativeMs: Long
)
