package ai.garvozo.feature.record.viewmodel

/**
 * Outcome of handling an error received while a session is active.
 * Driven by `(message, transcriptionMode, uploadSystemAtEnd, hasAutoFinalizedReason)`.
 */
enum class WsErrorAction {
    /** Quota exceeded. */
    QUOTA_EXCEEDED,
    /** Concurrent-session cap reached. */
    MAX_CONCURRENT_SESSIONS,

    /** Expected close of an auto-finalized session; the error is suppressed. */
    SUPPRESS_AUTO_FINALIZED,

    /** Recoverable; recording keeps going. */
    NON_FATAL,

    /** Hard failure. */
    FATAL,
}
