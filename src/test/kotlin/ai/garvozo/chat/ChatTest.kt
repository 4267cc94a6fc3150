package ai.garvozo.chat

import ai.garvozo.StandIn
import ai.garvozo.auth.supabase
import ai.garvozo.feature.chat.data.ChatRepository
import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.Resource
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.user.UserSession
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import standin.Meeting
import standin.Segment
import kotlin.test.Test
import kotlin.test.assertEquals

/** A new user signed in to the program's Supabase client, owning one recorded session; its id. */
internal suspend fun signedInSession(paid: Boolean): String {
    val (_, user) = StandIn.signedInClient()
    val token = StandIn.store.accessTokens.entries.first { it.value == user.id }.key
    supabase.auth.awaitInitialization()
    supabase.auth.importSession(UserSession(token, "unused", expiresIn = 3600, tokenType = "bearer"), autoRefresh = false)
    if (paid) StandIn.store.account(user.id).apply { plan = "PRO"; creditsAvailable = 100; hasPaidMembership = true }
    val sid = UUID.randomUUID().toString()
    StandIn.store.meetings[sid] = Meeting(
        sid, user.id, null, "Release sync", "2026-01-05T10:00:00Z", "COMPLETED",
        segments = mutableListOf(
            Segment(0, "We agreed to ship the billing page on Friday. Ana will write the release notes.", 0, 6000),
            Segment(1, "The database migration is blocked by the vendor contract.", 6000, 9000),
        ),
    )
    return sid
}

internal suspend fun <T> StateFlow<T>.await(condition: (T) -> Boolean): T = withTimeout(15_000) { first(condition) }

class ChatTest {
    @Test
    fun `chat on a FREE account is refused as over quota`() = runBlocking {
        val sid = signedInSession(paid = false)
        val refused = ChatRepository().sendMessage(sid, "When does the billing page ship?")
        assertEquals(ErrorKind.QuotaExceeded, (refused as Resource.Error).kind)
    }
}
