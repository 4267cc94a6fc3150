// Stand-in server's memory: users, their sign-in sessions and accounts, and the data of each area.
package standin

import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject

/** A telemetry body as received, with the user who sent it. */
data class TelemetryRecord(val userId: String, val body: JsonObject)

data class User(val id: String, val email: String, val provider: String, val createdAt: String)

/** What `/account/me` tells: a new account is FREE, with no credits and no paid membership. */
data class Account(
    var plan: String = "FREE",
    var creditsAvailable: Int = 0,
    var creditsLimit: Int = 0,
    var creditsConsumed: Int = 0,
    var isUnlimited: Boolean = false,
    var hasPaidMembership: Boolean = false,
)

/** A code "mailed" to an address: logged and kept here, where tries and tests read it. */
data class SentCode(val email: String, val code: String, val expiresAtMs: Long)

class Store {
    private val random = SecureRandom()

    val users = ConcurrentHashMap<String, User>()
    val accounts = ConcurrentHashMap<String, Account>()
    val accessTokens = ConcurrentHashMap<String, String>()
    val refreshTokens = ConcurrentHashMap<String, String>()
    val outbox = ConcurrentHashMap<String, SentCode>()

    /** One-time PKCE codes from the OAuth redirect: code to (user id, code challenge). */
    val pkceCodes = ConcurrentHashMap<String, Pair<String, String>>()

    /** Scheduled plan changes of paying accounts: user id to the plan it changes to. */
    val pendingPlanChanges = ConcurrentHashMap<String, String>()

    /** Scheduled cancellations of paying accounts: user id to when it ends (ISO). */
    val cancellations = ConcurrentHashMap<String, String>()

    /** Recorded sessions by id. */
    val meetings = ConcurrentHashMap<String, Meeting>()
    /** The capture streams now open: user id and session id. */
    val openStreams = java.util.concurrent.CopyOnWriteArrayList<Pair<String, String>>()

    /** Keyword lists by id, each owned by one user. */
    val keywordLists = ConcurrentHashMap<String, KeywordList>()
    /** Workspaces of every user, in the order they were made. */
    val workspaces = java.util.concurrent.CopyOnWriteArrayList<Workspace>()
    /** The update policy (settings of the stand-in process; tests change them here). */
    var minSupportedVersion: String = System.getenv("STAND_IN_MIN_VERSION")?.takeIf { it.isNotBlank() } ?: "0.0.0"
    var recommendedSinceVersion: String? = System.getenv("STAND_IN_RECOMMENDED_VERSION")?.takeIf { it.isNotBlank() }
    var latestVersion: String? = System.getenv("STAND_IN_LATEST_VERSION")?.takeIf { it.isNotBlank() }

    /** What the telemetry paths received: device profiles by device id, local stats by session id. */
    val devices = ConcurrentHashMap<String, TelemetryRecord>()
    val sessionTelemetry = ConcurrentHashMap<String, TelemetryRecord>()

    /** What the analytics sink (PostHog events) and the crash-report sink (Sentry envelopes) received. */
    val analyticsEvents = java.util.concurrent.CopyOnWriteArrayList<JsonObject>()
    val crashEnvelopes = java.util.concurrent.CopyOnWriteArrayList<String>()

    /** Chat thread of each recorded session, by session id. */
    val chats = ConcurrentHashMap<String, MutableList<ChatMessage>>()

    /** Generated documents by id. */
    val documents = ConcurrentHashMap<String, GeneratedDocument>()

    /** How long a mailed code stays valid. */
    var codeLifetimeMs: Long = 10 * 60_000L

    fun userByAccessToken(token: String): User? = accessTokens[token]?.let { users[it] }

    fun userByEmail(email: String): User? = users.values.firstOrNull { it.email == email }

    fun createUser(email: String, provider: String): User {
        val user = User(UUID.randomUUID().toString(), email, provider, java.time.Instant.now().toString())
        users[user.id] = user
        accounts[user.id] = Account()
        return user
    }

    fun account(userId: String): Account = accounts.getOrPut(userId) { Account() }

    fun newCode(digits: Int = 6): String = (1..digits).joinToString("") { random.nextInt(10).toString() }

    fun newToken(): String = UUID.randomUUID().toString().replace("-", "") + newCode(8)
}

/** A line of a session's transcript. */
data class Segment(val speakerId: Int, val text: String, val startTimeMs: Long, val endTimeMs: Long)

/** A recorded session, as the backend keeps it. */
data class Meeting(
    val id: String,
    val userId: String,
    var workspaceId: String?,
    var title: String,
    val createdAt: String,
    var status: String,
    var durationSeconds: Long = 0,
    var language: String? = null,
    val segments: MutableList<Segment> = mutableListOf(),
    /** The id the history knows the session's summary by; its paths take either id. */
    val summaryId: String = "summary-$id",
    var summary: String? = null,
    var topics: List<String> = emptyList(),
    val speakerNames: MutableMap<String, String> = mutableMapOf(),
    var transcriptionSource: String? = null,
    var error: String? = null,
    var updatedAt: String = createdAt,
    /** Keyword hits: keyword, absolute epoch ms, context. */
    val matches: MutableList<KeywordMatch> = mutableListOf(),
    /** Live context: partial summaries over stretches of the audio. */
    val partials: MutableList<Partial> = mutableListOf(),
    /** Whether the capture stream asked for a summary once the transcript is in. */
    var wantSummary: Boolean = false,
)

/** A user's workspace; [color] is `#RRGGBB` or null. Its session count comes from the meetings. */
data class Workspace(val id: String, val userId: String, var name: String, var color: String?, val isDefault: Boolean)
data class KeywordMatch(val id: String, val keyword: String, val timestamp: Long, val context: String?)

data class Partial(val id: String, val startAudioTimeMs: Long, val endAudioTimeMs: Long, val summary: String, val keyTopic: String?)
