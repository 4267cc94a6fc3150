/*
 * Serializable with kotlinx.serialization, holding a single portal URL string.
 */
package ai.garvozo.feature.profile.data

import kotlinx.serialization.Serializable

@Serializable
data class PortalResponse(
    val portalUrl: String,
)
