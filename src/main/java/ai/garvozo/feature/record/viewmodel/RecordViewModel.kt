package ai.garvozo.feature.record.viewmodel

import ai.garvozo.auth.UserAccountDto

/** Cap on the in-memory transcript lines the Record screen renders. */
private const val DISPLAY_TRANSCRIPT_CAP = 200

/** Upper bound on the pending-partial draft before an auto-flush. */
private const val PENDING_PARTIAL_SAFETY_CAP = 2000

private const val MANUAL_PARTIAL_COOLDOWN_MS = 30_000L

private const val DEVICE_POLL_INTERVAL_MS = 10_000L

/** Device polling runs only while idle, never during a recording session. */
fun shouldPollDevices(isRecording: Boolean): Boolean = !isRecording

/**
 * Pure error-handling policy for an error received while a session is active.
 *
 * Quota / MAX_CONCURRENT_SESSIONS short-circuit before anything else.
 */
fun classifyWsError(
    msg: String,
    transcriptionMode: TranscriptionMode,
    uploadSystemAtEnd: Boolean,
    hasAutoFinalizedReason: Boolean,
): WsErrorAction = when {
    // Quota and session-cap checks come first, so they surface even for an auto-finalized session.
    msg == "QUOTA_EXCEEDED" -> WsErrorAction.QUOTA_EXCEEDED
    msg == "MAX_CONCURRENT_SESSIONS" -> WsErrorAction.MAX_CONCURRENT_SESSIONS
    // Only this exact message is suppressed; other errors fall through to the rules below.
    hasAutoFinalizedReason && msg == "WebSocket closed" -> WsErrorAction.SUPPRESS_AUTO_FINALIZED
    // Local mode outranks uploadSystemAtEnd; either one keeps the error non-fatal.
    transcriptionMode == TranscriptionMode.Local -> WsErrorAction.NON_FATAL
    uploadSystemAtEnd -> WsErrorAction.NON_FATAL
    else -> WsErrorAction.FATAL
}


/** Copies the account's credit, plan and estimate fields into the state. */
private fun RecordState.applyCreditFields(account: UserAccountDto): RecordState {
    val c = account.credits
    val e = account.estimates
    // A zero or negative plan maximum becomes null, e.g. 0 gives null.
    val planMaxSec = account.planDefinition.maxSessionSeconds
        .takeIf { it > 0 }
    // Per-feature credit cost, keyed by feature id.
    val costs = account.featureCosts.associate { it.id to it.creditCost }
    return copy(
        available = c.available,
        limit = c.limit,
        consumed = c.consumed,
        isUnlimited = c.isUnlimited,
        featureCosts = costs,
        planMaxSec = planMaxSec,
        streamMinutesRemaining = e.streamMinutesRemaining,
        batchMinutesRemaining = e.batchMinutesRemaining,
        docsRemaining = e.docsRemaining,
        summariesRemaining = e.summariesRemaining,
    )
}
