/*
 * Pairs a possibly null language code with its display text.
 */
package ai.garvozo.feature.settings.viewmodel

data class LanguageUiModel(
    val code: String?,
    val displayName: String
)
