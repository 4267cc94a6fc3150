/*
 * Serializable request naming a session and document type; the prompt is optional and defaults to
 * null.
 */
package ai.garvozo.feature.documents.data

import kotlinx.serialization.Serializable

@Serializable
data class GenerateDocumentRequest(
    val sessionId: String,
    val type: String,
    val prompt: String? = null,
)
