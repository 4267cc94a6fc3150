/*
 * Checks HistoryRepository.generatePartialSummary against the StandIn store on one meeting that is
 * still recording. The same call is made twice: first on the free account it signs in with, and
 * again after the account is made paid. The test compares the error kind, the summary and key
 * topic, the partials stored on the meeting and the credits left.
 */
package ai.garvozo.record

import ai.garvozo.StandIn
import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.history.data.HistoryRepository
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import standin.Meeting

/** Live context: a partial summary of the recording so far, as the Record view model asks for it. */
class LiveContextTest {
    @Test
    fun `a partial summary is refused to a free account and made from the text sent for a paid one`() = runBlocking {
        val (client, user) = StandIn.signedInClient()
        val repo = HistoryRepository(client)
        val id = UUID.randomUUID().toString()
        // The meeting is put straight into the store with status RECORDING, as if a recording were
        // in progress.
        StandIn.store.meetings[id] = Meeting(id, user.id, null, "Call", Instant.now().toString(), "RECORDING")
        val text = "[Speaker 0] The budget is late.\n[Speaker 1] The budget needs review. We meet friday."

        // The cast to Resource.Error throws if the free account gets a result, so that case fails
        // here too.
        assertEquals(ErrorKind.QuotaExceeded, (repo.generatePartialSummary(id, text, 0, 9_000, "en") as Resource.Error).kind)

        StandIn.store.account(user.id).apply { plan = "PRO"; creditsAvailable = 10; hasPaidMembership = true }
        // 10 credits are set just above, and the paid call must succeed.
        val partial = (repo.generatePartialSummary(id, text, 0, 9_000, "en") as Resource.Success).data
        assertEquals("The budget is late. The budget needs review." to "budget", partial.summary to partial.keyTopic)
        // Exactly one partial is stored, the one just returned, so the refused call stored none.
        assertEquals(listOf(partial.id), StandIn.store.meetings.getValue(id).partials.map { it.id })
        // 10 credits before, 6 after: this partial summary cost 4.
        assertEquals(6, StandIn.store.account(user.id).creditsAvailable)
    }
}
