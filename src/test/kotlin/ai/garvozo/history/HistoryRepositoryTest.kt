/*
 * Tests HistoryRepository against sessions seeded directly into StandIn.store. seedMeeting builds
 * a twenty-minute English meeting for a user and stores it by id; signedInRepository builds the
 * repository on a freshly signed-in client. Results are read as Resource values, either from the
 * summaries state flow after refresh or from the last emission of per-call flows, whose first
 * emission is Loading. The last test removes the user's tokens to check how a failed refresh and a
 * failed lookup behave.
 */
package ai.garvozo.history

import ai.garvozo.StandIn
import ai.garvozo.auth.supabase
import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.history.data.HistoryRepository
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import standin.KeywordMatch
import standin.Meeting
import standin.Partial
import standin.Segment
import standin.User
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** A recorded session of [user] in the stand-in, its transcript one line per speaker turn. */
internal fun seedMeeting(user: User, title: String, createdAt: String, vararg lines: String, status: String = "COMPLETED"): Meeting {
    // The returned object is the same one stored in the map, so later changes the server makes to
    // it are visible to the caller.
    val m = Meeting(UUID.randomUUID().toString(), user.id, null, title, createdAt, status, durationSeconds = 20L * 60, language = "en")
    // Line i gets speaker i % 2 and spans i*5000 to i*5000+4000 ms; for example, the third line is
    // speaker 0 from 10 000 to 14 000 ms.
    lines.forEachIndexed { i, text -> m.segments += Segment(i % 2, text, i * 5_000L, i * 5_000L + 4_000) }
    StandIn.store.meetings[m.id] = m
    return m
}

/** A repository on a signed-in client, made once the sign-in client has settled (no session: the list stays as loaded). */
internal fun signedInRepository(): Pair<HistoryRepository, User> = runBlocking {
    supabase.auth.awaitInitialization()
    val (client, user) = StandIn.signedInClient()
    HistoryRepository(client) to user
}

class HistoryRepositoryTest {
    @Test
    fun `the list comes newest first, and a session's detail, transcript, matches and timeline load`() = runBlocking {
        val (repo, user) = signedInRepository()
        val old = seedMeeting(user, "Old", "2026-01-05T10:00:00Z", "Budget talk.")
        val new = seedMeeting(user, "New", "2026-02-05T10:00:00Z", "Welcome everyone.", "The roadmap is late.")
        new.matches += KeywordMatch("k1", "roadmap", 1_770_285_605_000, "The roadmap is late.")
        new.partials += Partial("p1", 0, 60_000, "Greetings and the roadmap.", "roadmap")
        // Another user's newer meeting must not appear in this user's list.
        seedMeeting(StandIn.signedInClient().second, "Someone else's", "2026-03-01T10:00:00Z", "Hi.")

        repo.refresh()
        // The list is ordered newest first by creation time, and the other user's meeting is left
        // out.
        assertEquals(listOf(new.summaryId, old.summaryId), (repo.summaries.value as Resource.Success).data.map { it.id })

        val detail = repo.getSummary(new.summaryId).toList()
        // Per-call flows emit Loading before their result.
        assertEquals(Resource.Loading, detail.first())
        assertEquals(new.id, (detail.last() as Resource.Success).data.sessionId)
        // Segments come back in line order, one for each seeded line.
        val transcript = (repo.getTranscriptSegments(new.summaryId).last() as Resource.Success).data
        assertEquals(listOf("Welcome everyone.", "The roadmap is late."), transcript.map { it.text })
        assertEquals("roadmap", (repo.getMatches(new.summaryId).last() as Resource.Success).data.single().keyword)
        assertEquals(60_000, (repo.getTimeline(new.summaryId).last() as Resource.Success).data.single().endAudioTimeMs)
    }

    @Test
    fun `speaker names from history and from record reach the same session, delete removes it, then it is not found`() = runBlocking {
        val (repo, user) = signedInRepository()
        val m = seedMeeting(user, "Weekly", "2026-02-01T09:00:00Z", "Hello.", "Hi there.")

        // Speaker names can be set by summary id.
        assertTrue(repo.updateSpeakerNames(m.summaryId, """{"0":"Ana"}""").last() is Resource.Success)
        assertEquals(mapOf("0" to "Ana"), StandIn.store.meetings[m.id]!!.speakerNames)
        // They can also be set by session id, and the second call replaces the whole stored map.
        assertTrue(repo.updateSpeakerNames(m.id, """{"0":"Ana","1":"Host"}""").last() is Resource.Success)
        assertEquals(mapOf("0" to "Ana", "1" to "Host"), StandIn.store.meetings[m.id]!!.speakerNames)

        assertTrue(repo.deleteSummary(m.summaryId).last() is Resource.Success)
        assertNull(StandIn.store.meetings[m.id])
        // After deletion, the lookup fails as a server error carrying the message Summary not
        // found.
        val gone = repo.getSummary(m.summaryId).last() as Resource.Error
        assertEquals(UiMessage.Dynamic("Summary not found"), gone.message)
        assertEquals(ErrorKind.Server, gone.kind)
    }

    @Test
    fun `a refresh that fails keeps the loaded list, and the failure is an expired session`() = runBlocking {
        val (repo, user) = signedInRepository()
        seedMeeting(user, "Kept", "2026-02-01T09:00:00Z", "Hello.")
        repo.refresh()
        // Removing the user's tokens makes the next request fail while the client still sends the
        // old token.
        StandIn.store.accessTokens.values.removeIf { it == user.id }

        repo.refresh()
        // The failed refresh keeps the earlier Success in summaries.
        assertEquals("Kept", (repo.summaries.value as Resource.Success).data.single().title)
        // The failure after the tokens were removed is reported as an Auth error, whatever id is
        // asked for.
        assertEquals(ErrorKind.Auth, (repo.getSummary("any").last() as Resource.Error).kind)
    }
}
