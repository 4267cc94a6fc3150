/*
 * Serializable document record whose title and content may be null; every other field must be
 * non-null.
 */
package ai.garvozo.feature.documents.data

import kotlinx.serialization.Serializable

@Serializable
data class DocumentDto(
    val id: String,
    val sessionId: String,
    val type: String,
    val title: String?,
    val content: String?,
    val createdAt: String,
)
