package ai.garvozo.data

import ai.garvozo.feature.record.viewmodel.TranscriptionMode
import ai.garvozo.util.StorageUtils
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * App-wide user settings, kept in a Preferences DataStore file named [FILE_NAME] inside
 * [directory] (the app data folder by default). Each setting is a flow that emits its stored
 * value, or the default while nothing has been stored.
 */
class AppSettingsRepository(directory: File = StorageUtils.appDataDir) {

    private val dataStore: DataStore<Preferences> = storeFor(File(directory, FILE_NAME))

    // An unreadable or corrupt file reads as empty, so every setting falls back to its default.
    private val preferences: Flow<Preferences> = dataStore.data.catch { e ->
        if (e is IOException) emit(emptyPreferences()) else throw e
    }

    val onboardingCompleted: Flow<Boolean> = setting(ONBOARDING_COMPLETED, false)

    /** Id of the chosen local Whisper model; null until the user picks one. */
    val selectedWhisperModel: Flow<String?> = setting(SELECTED_WHISPER_MODEL)

    /** Enum name of the model the hardware benchmark recommended; null before a benchmark. */
    val recommendedWhisperModel: Flow<String?> = setting(RECOMMENDED_WHISPER_MODEL)

    val telemetryEnabled: Flow<Boolean> = setting(TELEMETRY_ENABLED, true)

    val keywordNotificationsEnabled: Flow<Boolean> = setting(KEYWORD_NOTIFICATIONS_ENABLED, true)

    val keywordSoundEnabled: Flow<Boolean> = setting(KEYWORD_SOUND_ENABLED, true)

    /** Language code for context summaries; null means the system default. */
    val contextSummaryLanguage: Flow<String?> = setting(CONTEXT_SUMMARY_LANGUAGE)

    /** Language code for final summaries; null means the system default. */
    val finalSummaryLanguage: Flow<String?> = setting(FINAL_SUMMARY_LANGUAGE)

    val dontShowAudioWarning: Flow<Boolean> = setting(DONT_SHOW_AUDIO_WARNING, false)

    val dontShowMacDndWarning: Flow<Boolean> = setting(DONT_SHOW_MAC_DND_WARNING, false)

    val recordingConsentDontAskAgain: Flow<Boolean> = setting(RECORDING_CONSENT_DONT_ASK_AGAIN, false)

    /** Workspace that history and new recordings use; null means none is chosen. */
    val activeWorkspaceId: Flow<String?> = setting(ACTIVE_WORKSPACE_ID)

    /** Last update version whose notice the user dismissed; null if none. */
    val dismissedUpdateVersion: Flow<String?> = setting(DISMISSED_UPDATE_VERSION)

    private val localProcessingEnabled: Flow<Boolean> = setting(LOCAL_PROCESSING_ENABLED, true)

    fun isLocalProcessingEnabled(): Flow<Boolean> = localProcessingEnabled

    /** Local when local processing is on, Cloud otherwise. Blocks while the file is read. */
    fun getTranscriptionMode(): TranscriptionMode =
        if (runBlocking { localProcessingEnabled.first() }) TranscriptionMode.Local else TranscriptionMode.Cloud

    suspend fun setOnboardingCompleted(completed: Boolean) = put(ONBOARDING_COMPLETED, completed)

    suspend fun setSelectedWhisperModel(modelId: String) = put(SELECTED_WHISPER_MODEL, modelId)

    suspend fun setRecommendedWhisperModel(modelName: String) = put(RECOMMENDED_WHISPER_MODEL, modelName)

    suspend fun setPreferCpuExecution(preferCpu: Boolean) = put(PREFER_CPU_EXECUTION, preferCpu)

    suspend fun setTelemetryEnabled(enabled: Boolean) = put(TELEMETRY_ENABLED, enabled)

    suspend fun setKeywordNotificationsEnabled(enabled: Boolean) = put(KEYWORD_NOTIFICATIONS_ENABLED, enabled)

    suspend fun setKeywordSoundEnabled(enabled: Boolean) = put(KEYWORD_SOUND_ENABLED, enabled)

    suspend fun setContextSummaryLanguage(code: String?) = put(CONTEXT_SUMMARY_LANGUAGE, code)

    suspend fun setFinalSummaryLanguage(code: String?) = put(FINAL_SUMMARY_LANGUAGE, code)

    suspend fun setDontShowAudioWarning(dontShow: Boolean) = put(DONT_SHOW_AUDIO_WARNING, dontShow)

    suspend fun setDontShowMacDndWarning(dontShow: Boolean) = put(DONT_SHOW_MAC_DND_WARNING, dontShow)

    suspend fun setRecordingConsentDontAskAgain(dontAsk: Boolean) = put(RECORDING_CONSENT_DONT_ASK_AGAIN, dontAsk)

    suspend fun setLocalProcessingEnabled(enabled: Boolean) = put(LOCAL_PROCESSING_ENABLED, enabled)

    suspend fun setActiveWorkspaceId(id: String?) = put(ACTIVE_WORKSPACE_ID, id)

    suspend fun setDismissedUpdateVersion(version: String) = put(DISMISSED_UPDATE_VERSION, version)

    private fun <T> setting(key: Preferences.Key<T>, default: T): Flow<T> =
        preferences.map { it[key] ?: default }.distinctUntilChanged()

    private fun <T> setting(key: Preferences.Key<T>): Flow<T?> =
        preferences.map { it[key] }.distinctUntilChanged()

    // A null value removes the key, so the setting reads as its default again.
    private suspend fun <T> put(key: Preferences.Key<T>, value: T?) {
        dataStore.edit { prefs ->
            if (value == null) prefs.remove(key) else prefs[key] = value
        }
    }

    companion object {
        /** File name that TroubleshootingActions.deleteSettingsDataStore removes. */
        private const val FILE_NAME = "settings.preferences_pb"

        private val ONBOARDING_COMPLETED = booleanPreferencesKey("onboarding_completed")
        private val SELECTED_WHISPER_MODEL = stringPreferencesKey("selected_whisper_model")
        private val RECOMMENDED_WHISPER_MODEL = stringPreferencesKey("recommended_whisper_model")
        private val PREFER_CPU_EXECUTION = booleanPreferencesKey("prefer_cpu_execution")
        private val TELEMETRY_ENABLED = booleanPreferencesKey("telemetry_enabled")
        private val KEYWORD_NOTIFICATIONS_ENABLED = booleanPreferencesKey("keyword_notifications_enabled")
        private val KEYWORD_SOUND_ENABLED = booleanPreferencesKey("keyword_sound_enabled")
        private val CONTEXT_SUMMARY_LANGUAGE = stringPreferencesKey("context_summary_language")
        private val FINAL_SUMMARY_LANGUAGE = stringPreferencesKey("final_summary_language")
        private val DONT_SHOW_AUDIO_WARNING = booleanPreferencesKey("dont_show_audio_warning")
        private val DONT_SHOW_MAC_DND_WARNING = booleanPreferencesKey("dont_show_mac_dnd_warning")
        private val RECORDING_CONSENT_DONT_ASK_AGAIN = booleanPreferencesKey("recording_consent_dont_ask_again")
        private val LOCAL_PROCESSING_ENABLED = booleanPreferencesKey("local_processing_enabled")
        private val ACTIVE_WORKSPACE_ID = stringPreferencesKey("active_workspace_id")
        private val DISMISSED_UPDATE_VERSION = stringPreferencesKey("dismissed_update_version")

        /**
         * DataStore allows only one active instance per file in a process, so every repository on
         * the same file shares one store.
         */
        private val stores = HashMap<String, DataStore<Preferences>>()

        private fun storeFor(file: File): DataStore<Preferences> = synchronized(stores) {
            stores.getOrPut(file.canonicalPath) {
                PreferenceDataStoreFactory.create(produceFile = { file })
            }
        }
    }
}
