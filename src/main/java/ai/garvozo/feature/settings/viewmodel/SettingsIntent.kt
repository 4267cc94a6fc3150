/*
 * Lists the settings-screen actions as cases of one sealed class, so a `when` over them can be
 * exhaustive, each carrying the new value it requests.
 */
package ai.garvozo.feature.settings.viewmodel

sealed class SettingsIntent {
    data class ToggleKeywordNotifications(val enabled: Boolean) : SettingsIntent()
    data class ToggleKeywordSound(val enabled: Boolean) : SettingsIntent()
    data class ToggleTelemetry(val enabled: Boolean) : SettingsIntent()
    data class SetContextSummaryLanguage(val code: String?) : SettingsIntent()
    data class SetFinalSummaryLanguage(val code: String?) : SettingsIntent()
    data object RetryLoadLanguages : SettingsIntent()
}
