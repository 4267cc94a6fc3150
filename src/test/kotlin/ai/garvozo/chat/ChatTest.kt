/*
 * Holds the shared fixtures signedInSession and StateFlow.await, which the chat and document tests
 * both use, and tests chat through ChatRepository and ChatViewModel. signedInSession creates a
 * user through StandIn, finds that user's token in the store, optionally upgrades the account, and
 * stores a completed meeting whose transcript the replies and generated documents draw from. The
 * view-model test gives the view model its own SupervisorJob scope, so joining that job's children
 * waits for every launched request before state is checked.
 */
package ai.garvozo.chat

import ai.garvozo.StandIn
import ai.garvozo.feature.chat.data.ChatRepository
import ai.garvozo.feature.chat.viewmodel.ChatIntent
import ai.garvozo.feature.chat.viewmodel.ChatViewModel
import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.Resource
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import standin.ChatMessage
import standin.Meeting
import standin.Segment
import kotlin.test.Test
import kotlin.test.assertEquals

/** A new signed-in user owning one recorded session: the session's id and the user's access token. */
internal fun signedInSession(paid: Boolean): Pair<String, String> {
    // Only the user is needed, because the token is read back from the store below.
    val (_, user) = StandIn.signedInClient()
    // accessTokens maps a token to a user id, so the token is found by searching for the user's id
    // among the values.
    val token = StandIn.store.accessTokens.entries.first { it.value == user.id }.key
    // A FREE account stays as created, while a paid one gets the PRO plan and 100 credits so that
    // chat and document costs fit.
    if (paid) StandIn.store.account(user.id).apply { plan = "PRO"; creditsAvailable = 100; hasPaidMembership = true }
    val sid = UUID.randomUUID().toString()
    // The first segment holds the sentences that later tests expect to find in chat replies and in
    // generated minutes.
    StandIn.store.meetings[sid] = Meeting(
        sid, user.id, null, "Release sync", "2026-01-05T10:00:00Z", "COMPLETED",
        segments = mutableListOf(
            Segment(0, "We agreed to ship the billing page on Friday. Ana will write the release notes.", 0, 6000),
            Segment(1, "The database migration is blocked by the vendor contract.", 6000, 9000),
        ),
    )
    return sid to token
}

/**
 * Fails after 15 seconds instead of hanging when the state never meets the condition.
 */
internal suspend fun <T> StateFlow<T>.await(condition: (T) -> Boolean): T = withTimeout(15_000) { first(condition) }

class ChatTest {
    @Test
    fun `chat on a FREE account is refused as over quota`() = runBlocking {
        val (sid, token) = signedInSession(paid = false)
        val refused = ChatRepository { token }.sendMessage(sid, "When does the billing page ship?")
        assertEquals(ErrorKind.QuotaExceeded, (refused as Resource.Error).kind)
    }

    @Test
    fun `a reply that lands after another session's chat was opened leaves that session's thread shown`() = runBlocking {
        val (sid, token) = signedInSession(paid = true)
        val other = UUID.randomUUID().toString()
        // A second session with the same transcript but one distinct existing message, so the
        // thread shown after switching is easy to tell apart.
        StandIn.store.meetings[other] = StandIn.store.meetings.getValue(sid).copy(id = other)
        StandIn.store.chats[other] = CopyOnWriteArrayList(listOf(ChatMessage("o1", other, "user", "Who owns the migration?", 1, "", 0)))
        val jobs = SupervisorJob()
        val vm = ChatViewModel(ChatRepository { token }, CoroutineScope(jobs + Dispatchers.Default))
        vm.dispatch(ChatIntent.LoadThread(sid))
        // Waits for the first thread to finish loading before anything is sent to it.
        jobs.children.forEach { it.join() }
        vm.dispatch(ChatIntent.SetInput("When does the billing page ship?"))
        vm.dispatch(ChatIntent.Send(sid))
        // Switches to the other thread right after Send, before the reply has arrived.
        vm.dispatch(ChatIntent.LoadThread(other))
        jobs.children.forEach { it.join() }
        // The question and its reply were still stored for the first session, giving two messages.
        assertEquals(2, StandIn.store.chats.getValue(sid).size)
        // The view shows only the other session's single message, so the late reply was not merged
        // into the thread now shown.
        assertEquals(listOf("Who owns the migration?"), vm.state.value.messages.map { it.content })
    }
}
