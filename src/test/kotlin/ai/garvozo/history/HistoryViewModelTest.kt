/*
 * Exercises HistoryViewModel against a real HistoryRepository. Each test seeds meetings for a
 * signed-in user, builds the view model, dispatches HistoryIntent values and waits on its state
 * flow for the expected Resource. The await helper waits with a time limit and then returns the
 * latest state either way, so a state that never arrives fails an assertion instead of hanging.
 * Refresh must come before any list check, and OpenDetail before detail intents such as
 * UpdateSpeakerName, because those intents act on the loaded list or detail.
 */
package ai.garvozo.history

import ai.garvozo.StandIn
import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.history.data.HistoryRepository
import ai.garvozo.feature.history.viewmodel.DurationBucket
import ai.garvozo.feature.history.viewmodel.FeatureRequirement
import ai.garvozo.feature.history.viewmodel.HistoryIntent
import ai.garvozo.feature.history.viewmodel.HistoryState
import ai.garvozo.feature.history.viewmodel.HistoryViewModel
import ai.garvozo.feature.history.viewmodel.StatusBucket
import ai.garvozo.feature.history.viewmodel.TranscriptionMode
import ai.garvozo.feature.record.service.LocalProcessingManager
import ai.garvozo.feature.record.upload.SystemAudioUploadQueue
import ai.garvozo.feature.workspace.data.WorkspaceRepository
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.history_delete_success
import garvozo.composeapp.generated.resources.history_generate_summary_queued
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.LocalDate
import org.junit.jupiter.api.io.TempDir
import standin.Partial
import standin.User
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HistoryViewModelTest {
    /**
     * JUnit injects a fresh directory, so the settings store and the recordings folder under it
     * start empty for each test.
     */
    @TempDir
    lateinit var dir: File

    /**
     * The same SystemAudioUploadQueue goes to LocalProcessingManager and to the view model. Pass
     * settings when the test later writes to them, so the write goes through the instance the view
     * model holds.
     */
    private fun viewModel(repo: HistoryRepository, settings: AppSettingsRepository = AppSettingsRepository(dir)): HistoryViewModel {
        val queue = SystemAudioUploadQueue(repo, recordingsDir = File(dir, "recordings"))
        return HistoryViewModel(repo, LocalProcessingManager(repo, settings, queue), WorkspaceRepository(StandIn.signedInClient().first), settings, queue)
    }

    /** Waits (up to 10 s) for the state to satisfy [ok], then returns it. */
    private fun HistoryViewModel.await(ok: (HistoryState) -> Boolean): HistoryState = runBlocking {
        // withTimeoutOrNull yields null after 10 s, and the elvis then returns the current value.
        // state.first returns at once when the current state already satisfies ok.
        withTimeoutOrNull(10_000) { state.first(ok) } ?: state.value
    }

    /**
     * If the wait times out before list is Success, the cast throws, which is how a list that
     * never loads fails.
     */
    private fun HistoryViewModel.titles(): List<String?> = ((await { it.list is Resource.Success }).list as Resource.Success).data.map { it.title }

    /**
     * Three sessions that differ on every filter. Durations are 10, 15 and 60 minutes, and only
     * the first has language es. Sources are cloud, local and cloud, and workspaces are none, w2
     * and w1. The statuses are seedMeeting's default, SUMMARY_FAILED and TRANSCRIBING_CLOUD. Start
     * times are two days apart and rise in this order.
     */
    private fun seedThree(user: User) {
        seedMeeting(user, "Reunión de ventas", "2026-03-10T10:00:00Z", "Cifras.").apply { durationSeconds = 10 * 60; language = "es"; transcriptionSource = "cloud" }
        seedMeeting(user, "Planning", "2026-03-12T10:00:00Z", "Scope.", status = "SUMMARY_FAILED").apply {
            // This single partial is what the HAS_LIVE_CONTEXT case expects to match.
            durationSeconds = 15 * 60; transcriptionSource = "local"; workspaceId = "w2"; partials += Partial("p", 0, 1, "Scope.", null)
        }
        seedMeeting(user, "Retro", "2026-03-14T10:00:00Z", "Went well.", status = "TRANSCRIBING_CLOUD").apply {
            durationSeconds = 60 * 60; transcriptionSource = "cloud"; workspaceId = "w1"
        }
    }

    @Test
    fun `the list loads newest first, and opening a session loads its summary, transcript, matches and timeline`() {
        val (repo, user) = signedInRepository()
        seedThree(user)
        // Latest starts after the three others and has two transcript lines, which the detail
        // checks count.
        val m = seedMeeting(user, "Latest", "2026-04-01T10:00:00Z", "First line.", "Second line.")
        m.partials += Partial("p1", 0, 60_000, "Opening.", "opening")
        val vm = viewModel(repo)
        vm.dispatch(HistoryIntent.Refresh)
        assertEquals(listOf("Latest", "Retro", "Planning", "Reunión de ventas"), vm.titles())

        vm.dispatch(HistoryIntent.OpenDetail(m.summaryId))
        // Detail, transcript, matches and timeline are separate Resources, so the wait needs all
        // four to be Success before any is read.
        val s = vm.await { it.detail is Resource.Success && it.transcript is Resource.Success && it.matches is Resource.Success && it.timeline is Resource.Success }
        assertEquals("Latest", (s.detail as Resource.Success).data.title)
        assertEquals(2, (s.transcript as Resource.Success).data.size)
        // The timeline holds exactly one entry, built from the partial added above.
        assertEquals("Opening.", (s.timeline as Resource.Success).data.single().summary)
        vm.dispatch(HistoryIntent.CloseDetail)
        assertNull(vm.await { it.detail == null }.detail)
    }

    @Test
    fun `filters - accent-free search, status buckets, duration bounds, language, features, mode, date range, workspace`() {
        val (repo, user) = signedInRepository()
        seedThree(user)
        val settings = AppSettingsRepository(dir)
        val vm = viewModel(repo, settings)
        vm.dispatch(HistoryIntent.Refresh)
        // Each case applies one intent to the unfiltered list and expects these titles in list
        // order. Search ignores case and accents, so REUNION finds Reunión, and the language
        // filter ignores the leading space and the case of ES. MEDIUM keeps the 15-minute session
        // and LONG the 60-minute one, so the 10-minute one is in neither. A start day with no end
        // keeps only that day's session, while the second range ends on Retro's day and still
        // includes it.
        val cases = listOf(
            HistoryIntent.SetSearchQuery("REUNION") to listOf("Reunión de ventas"),
            HistoryIntent.SetStatusFilter(setOf(StatusBucket.ERROR)) to listOf("Planning"),
            HistoryIntent.SetStatusFilter(setOf(StatusBucket.PROCESSING)) to listOf("Retro"),
            HistoryIntent.SetDurationFilter(DurationBucket.MEDIUM) to listOf("Planning"),
            HistoryIntent.SetDurationFilter(DurationBucket.LONG) to listOf("Retro"),
            HistoryIntent.SetLanguageFilter(" ES") to listOf("Reunión de ventas"),
            HistoryIntent.SetFeaturesFilter(setOf(FeatureRequirement.HAS_LIVE_CONTEXT)) to listOf("Planning"),
            HistoryIntent.SetTranscriptionModeFilter(TranscriptionMode.CLOUD) to listOf("Retro", "Reunión de ventas"),
            HistoryIntent.ApplyDateFilter(LocalDate(2026, 3, 12), null) to listOf("Planning"),
            HistoryIntent.ApplyDateFilter(LocalDate(2026, 3, 11), LocalDate(2026, 3, 14)) to listOf("Retro", "Planning"),
        )
        val all = listOf("Retro", "Planning", "Reunión de ventas")
        for ((intent, expected) in cases) {
            vm.dispatch(intent)
            // Wait for the exact titles, since states from before the filter still show all three.
            vm.await { s -> (s.list as? Resource.Success)?.data?.map { it.title } == expected }
            assertEquals(expected, vm.titles(), "after $intent")
            // Clearing and then waiting for all three again keeps the filters from stacking, so
            // each case starts from the full list.
            vm.dispatch(HistoryIntent.ClearAllFilters)
            vm.await { s -> (s.list as? Resource.Success)?.data?.size == all.size }
        }
        assertEquals(all, vm.titles())
        // A session in no workspace shows in every one.
        runBlocking { settings.setActiveWorkspaceId("w1") }
        // No Refresh is dispatched: the list re-filters from the settings change alone. It keeps
        // Retro in w1 and the session with no workspace, and drops Planning in w2.
        vm.await { s -> (s.list as? Resource.Success)?.data?.size == 2 }
        assertEquals(listOf("Retro", "Reunión de ventas"), vm.titles())
    }

    @Test
    fun `renaming a speaker, generating a summary, retrying a failed one and deleting a session reach the stand-in`() {
        val (repo, user) = signedInRepository()
        // Its two transcript lines are what the generated summary is expected to join with a
        // space.
        val m = seedMeeting(user, "Launch", "2026-02-01T09:00:00Z", "We ship the release on Friday.", "Testing starts Monday.", status = "SUMMARY_FAILED")
        val vm = viewModel(repo)
        vm.dispatch(HistoryIntent.Refresh)
        // This only waits for the first load, so that OpenDetail runs against a loaded list.
        vm.titles()

        vm.dispatch(HistoryIntent.OpenDetail(m.summaryId))
        vm.await { it.detail is Resource.Success }
        vm.dispatch(HistoryIntent.UpdateSpeakerName(1, "Host"))
        // Speaker 1 is kept under the string key "1".
        vm.await { s -> (s.detail as? Resource.Success)?.data?.speakerNames == mapOf("1" to "Host") }
        // The state changes before the store does, so the store's meeting is polled every 20 ms
        // for up to 5 s.
        runBlocking { withTimeoutOrNull(5_000) { while (m.speakerNames.isEmpty()) kotlinx.coroutines.delay(20) } }
        assertEquals(mapOf("1" to "Host"), m.speakerNames)

        // A summary costs credits: the account is made paid here, in test code.
        StandIn.store.account(user.id).creditsAvailable = 100
        vm.dispatch(HistoryIntent.GenerateSummary(m.summaryId))
        // Waiting on COMPLETED means the summary has come back, and the queued message is still
        // the userMessage at that point.
        val done = vm.await { s -> (s.list as? Resource.Success)?.data?.single()?.status == "COMPLETED" }
        assertEquals(UiMessage.Resource(Res.string.history_generate_summary_queued), done.userMessage)
        assertEquals("We ship the release on Friday. Testing starts Monday.", (done.list as Resource.Success).data.single().summary)

        // A failed session that can be retried goes back to the server by the reprocess route.
        val failed = seedMeeting(user, "Failed", "2026-01-01T09:00:00Z", "Numbers are up.", status = "RETRYABLE_ERROR")
        vm.dispatch(HistoryIntent.Refresh)
        // The retry waits until the new session is in the list.
        vm.await { s -> (s.list as? Resource.Success)?.data?.size == 2 }
        vm.dispatch(HistoryIntent.RetryProcessing(failed.summaryId))
        // Failed starts earliest, so it is last in the list, and its store record must reach
        // COMPLETED too.
        vm.await { s -> (s.list as? Resource.Success)?.data?.last()?.status == "COMPLETED" }
        assertEquals("COMPLETED", failed.status)
        // Taking Failed out of the store leaves m as the only session, so the delete below should
        // leave an empty list.
        StandIn.store.meetings.remove(failed.id)
        vm.dispatch(HistoryIntent.Refresh)
        vm.await { s -> (s.list as? Resource.Success)?.data?.size == 1 }

        // Deleting takes two intents: the click only raises the confirmation, and
        // ConfirmRemoveItem performs the delete.
        vm.dispatch(HistoryIntent.RemoveItemClicked(m.summaryId))
        assertTrue(vm.await { it.showDeleteConfirm }.showDeleteConfirm)
        vm.dispatch(HistoryIntent.ConfirmRemoveItem)
        // The detail for m is still open from earlier, so the deletion is also expected to close
        // it.
        val after = vm.await { it.userMessage == UiMessage.Resource(Res.string.history_delete_success) }
        assertEquals(emptyList(), (after.list as Resource.Success).data)
        assertNull(after.detail)
        assertNull(StandIn.store.meetings[m.id])
    }
}
