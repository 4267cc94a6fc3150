package ai.garvozo.feature.keywords.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Keywords ──────────────────────────────────────────────────────────────────

@Serializable
data class AddKeywordRequest(
    @SerialName("value") val value: String,
)
