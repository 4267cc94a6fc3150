/*
 * Holds a language as a code and a name, serializable through kotlinx.serialization.
 */
package ai.garvozo.data.repository

import kotlinx.serialization.Serializable

@Serializable
data class SupportedLanguage(
    val code: String,
    val name: String
)
