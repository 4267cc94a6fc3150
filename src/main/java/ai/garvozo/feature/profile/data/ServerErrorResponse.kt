/*
 * Serializable holder for an optional error string, which defaults to null when the field is
 * absent.
 */
package ai.garvozo.feature.profile.data

import kotlinx.serialization.Serializable

@Serializable
internal data class ServerErrorResponse(val error: String? = null)
