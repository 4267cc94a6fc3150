/*
 * Supplies the fixed telemetry event names as string constants, grouped by area: app start,
 * sign-in, recording, session history and its filters, documents, keyword lists, settings, and
 * plans and billing. Each value is the lowercase snake_case form of its constant's name, and is
 * the kind of string that analyticsCapture takes as its event argument.
 */
package ai.garvozo.telemetry

/**
 * The values are const, so Kotlin inlines them into calling code as compile-time constants, and a
 * changed string reaches callers only once they are recompiled.
 */
object AnalyticsEvents {
    const val APP_STARTED = "app_started"

    /**
     * Each sign-in method has its own attempt event, but success and failure share one event name
     * whichever method was tried.
     */
    const val AUTH_LOGIN_ATTEMPT_EMAIL = "auth_login_attempt_email"
    const val AUTH_LOGIN_ATTEMPT_GOOGLE = "auth_login_attempt_google"
    const val AUTH_LOGIN_ATTEMPT_APPLE = "auth_login_attempt_apple"
    const val AUTH_LOGIN_SUCCEEDED = "auth_login_succeeded"
    const val AUTH_LOGIN_FAILED = "auth_login_failed"
    const val AUTH_SIGNED_OUT = "auth_signed_out"

    /**
     * Recording events cover the session lifecycle, plus option toggles and device changes.
     */
    const val RECORDING_STARTED = "recording_started"
    const val RECORDING_STOPPED = "recording_stopped"
    const val RECORDING_FAILED = "recording_failed"
    const val AUDIO_SOURCE_CHANGED = "audio_source_changed"
    const val REALTIME_TOGGLED = "realtime_toggled"
    const val KEYWORD_SEARCH_TOGGLED = "keyword_search_toggled"
    const val PARTIAL_SUMMARIES_TOGGLED = "partial_summaries_toggled"
    const val SUMMARY_TOGGLED = "summary_toggled"
    const val TRANSCRIPTION_MODE_CHANGED = "transcription_mode_changed"
    const val DETAILS_WINDOW_OPENED = "details_window_opened"
    const val MIC_DEVICE_CHANGED = "mic_device_changed"
    const val SYSTEM_DEVICE_CHANGED = "system_device_changed"
    const val PARTIAL_SUMMARY_GENERATED = "partial_summary_generated"
    /**
     * Each balance threshold is its own event name rather than one event that carries the minutes
     * as a property.
     */
    const val BALANCE_WARNING_5MIN = "balance_warning_5min"
    const val BALANCE_WARNING_2MIN = "balance_warning_2min"
    const val AUTO_FINALIZED_BANNER_DISMISSED = "auto_finalized_banner_dismissed"

    /**
     * Every history filter kind has a separate event, and clearing them all is reported as one
     * more distinct event.
     */
    const val HISTORY_LIST_REFRESHED = "history_list_refreshed"
    const val HISTORY_ITEM_OPENED = "history_item_opened"
    const val HISTORY_ITEM_DELETED = "history_item_deleted"
    const val SUMMARY_GENERATED_MANUALLY = "summary_generated_manually"
    const val SESSION_MOVED_WORKSPACE = "session_moved_workspace"
    const val SEARCH_QUERY_UPDATED = "search_query_updated"
    const val STATUS_FILTER_APPLIED = "status_filter_applied"
    const val DURATION_FILTER_APPLIED = "duration_filter_applied"
    const val LANGUAGE_FILTER_APPLIED = "language_filter_applied"
    const val FEATURES_FILTER_APPLIED = "features_filter_applied"
    const val SENTIMENT_FILTER_APPLIED = "sentiment_filter_applied"
    const val TRANSCRIPTION_MODE_FILTER_APPLIED = "transcription_mode_filter_applied"
    const val ALL_FILTERS_CLEARED = "all_filters_cleared"
    const val RETRY_PROCESSING = "retry_processing"

    const val DOCUMENTS_LOADED = "documents_loaded"
    const val DOCUMENT_SELECTED = "document_selected"
    const val DOCUMENTS_BATCH_GENERATED = "documents_batch_generated"
    const val DOCUMENT_DELETED = "document_deleted"
    /**
     * Editing is split into a start event and a save event, so an edit that is abandoned records
     * only the first.
     */
    const val DOCUMENT_EDIT_STARTED = "document_edit_started"
    const val DOCUMENT_EDIT_SAVED = "document_edit_saved"

    const val KEYWORD_LISTS_LOADED = "keyword_lists_loaded"
    const val KEYWORD_LIST_CREATED = "keyword_list_created"
    const val KEYWORD_LIST_UPDATED = "keyword_list_updated"
    const val KEYWORD_LIST_DELETED = "keyword_list_deleted"
    const val KEYWORD_LIST_SELECTED = "keyword_list_selected"
    const val KEYWORD_ADDED = "keyword_added"
    const val KEYWORD_DELETED = "keyword_deleted"

    const val CONTEXT_SUMMARY_LANGUAGE_CHANGED = "context_summary_language_changed"
    const val FINAL_SUMMARY_LANGUAGE_CHANGED = "final_summary_language_changed"
    const val KEYWORD_NOTIFICATIONS_TOGGLED = "keyword_notifications_toggled"
    const val KEYWORD_SOUND_TOGGLED = "keyword_sound_toggled"
    const val SETTINGS_TELEMETRY_TOGGLED = "settings_telemetry_toggled"

    const val PLANS_LOADED = "plans_loaded"
    /**
     * A plan change is two events, initiated then confirmed, and a pending change has its own
     * cancellation event.
     */
    const val PLAN_CHANGE_INITIATED = "plan_change_initiated"
    const val PLAN_CHANGE_CONFIRMED = "plan_change_confirmed"
    const val SUBSCRIPTION_CANCELLED = "subscription_cancelled"
    const val CANCELLATION_REVERTED = "cancellation_reverted"
    const val PENDING_CHANGE_CANCELLED = "pending_change_cancelled"
    const val CHECKOUT_STARTED = "checkout_started"
}
