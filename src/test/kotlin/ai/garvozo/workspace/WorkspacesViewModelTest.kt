/*
 * Tests WorkspacesViewModel against StandIn. Each test dispatches intents and then blocks in await
 * until state has finished loading and meets a condition. The lasting result is then read from
 * StandIn.store, from the repository, or from a fresh AppSettingsRepository. Every test first
 * waits for exactly one workspace, which the store lists as Default next to any created ones. The
 * settings and the view model are lazy, so they are built only once JUnit has injected the temp
 * directory.
 */
package ai.garvozo.workspace

import ai.garvozo.StandIn
import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.workspace.data.WorkspaceRepository
import ai.garvozo.feature.workspace.viewmodel.WorkspacesIntent
import ai.garvozo.feature.workspace.viewmodel.WorkspacesState
import ai.garvozo.feature.workspace.viewmodel.WorkspacesViewModel
import ai.garvozo.telemetry.TelemetryService
import java.io.File
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir
import standin.Meeting

class WorkspacesViewModelTest {
    @TempDir
    lateinit var dir: File

    /**
     * A pair: .first is the HTTP client, and .second is the user whose id filters the store.
     */
    private val signedIn = StandIn.signedInClient()
    private val settings by lazy { AppSettingsRepository(dir) }
    private val vm by lazy {
        WorkspacesViewModel(WorkspaceRepository(signedIn.first), settings, TelemetryService(signedIn.first, settings))
    }

    /**
     * Blocks the test thread for up to 10 s until a state with isLoading false passes check, then
     * returns that state. States seen mid-load are skipped even if check would pass on them.
     */
    private fun await(check: (WorkspacesState) -> Boolean) =
        runBlocking { withTimeout(10_000) { vm.state.first { !it.isLoading && check(it) } } }

    @Test
    fun `create, rename and recolour show the server's workspace`() {
        await { it.list.size == 1 }
        vm.dispatch(WorkspacesIntent.Create("Clients", "#3B82F6"))
        // The created workspace is taken as the last entry in the list.
        val id = await { it.list.size == 2 }.list.last().id
        vm.dispatch(WorkspacesIntent.Rename(id, "Customers"))
        // Renaming keeps the colour.
        assertEquals("#3B82F6", await { s -> s.list.any { it.name == "Customers" } }.list.last().color)
        vm.dispatch(WorkspacesIntent.UpdateColor(id, null))
        // Passing null clears the colour.
        await { s -> s.list.last().color == null }
        // Reads the store directly, which proves the rename reached the server and the default
        // workspace is still listed first.
        assertEquals(listOf("Default", "Customers"), StandIn.store.workspaces.filter { it.userId == signedIn.second.id }.map { it.name })
    }

    @Test
    fun `switching persists the active workspace`() {
        await { it.list.size == 1 }
        vm.dispatch(WorkspacesIntent.Create("Clients", null))
        val id = await { it.list.size == 2 }.list.last().id
        vm.dispatch(WorkspacesIntent.SetActive(id))
        await { it.activeId == id }
        assertEquals(id, runBlocking { AppSettingsRepository(dir).activeWorkspaceId.first() })
    }

    @Test
    fun `deleting moves the sessions to the chosen workspace`() {
        await { it.list.size == 1 }
        vm.dispatch(WorkspacesIntent.Create("Old", null))
        // Destructures the two-element list by position into the default workspace and the new
        // one.
        val (default, old) = await { it.list.size == 2 }.list
        val meetingId = UUID.randomUUID().toString()
        // The meeting goes straight into the store under the old workspace, so the view model only
        // learns of it through the Load dispatched below.
        StandIn.store.meetings[meetingId] = Meeting(meetingId, signedIn.second.id, old.id, "Call", "2026-01-01T00:00:00Z", "COMPLETED")
        vm.dispatch(WorkspacesIntent.SetActive(old.id))
        vm.dispatch(WorkspacesIntent.Load)
        // Waits until both the switch and the reload show one session in the old workspace.
        await { s -> s.activeId == old.id && s.list.last().sessionCount == 1 }
        vm.dispatch(WorkspacesIntent.BeginDelete(old.id))
        // The id given to ConfirmDelete is where the sessions go. Afterwards only the default
        // remains and becomes active, and its count of 1 shows that the session moved.
        vm.dispatch(WorkspacesIntent.ConfirmDelete(default.id))
        val after = await { it.list.size == 1 && it.activeId == default.id }
        assertEquals(1, after.list.single().sessionCount)
    }

    @Test
    fun `moving one session (History's call) changes its workspace`() {
        await { it.list.size == 1 }
        vm.dispatch(WorkspacesIntent.Create("Other", null))
        val other = await { it.list.size == 2 }.list.last()
        val meetingId = UUID.randomUUID().toString()
        StandIn.store.meetings[meetingId] = Meeting(meetingId, signedIn.second.id, null, "Call", "2026-01-01T00:00:00Z", "COMPLETED")
        // Calls the repository directly and takes the flow's last emission, which is the final
        // Resource after anything it emits first.
        val result = runBlocking { WorkspaceRepository(signedIn.first).moveSession(meetingId, other.id).last() }
        assertEquals(Resource.Success(Unit), result)
        assertEquals(other.id, StandIn.store.meetings.getValue(meetingId).workspaceId)
    }

    @Test
    fun `the last workspace can't be deleted`() {
        val only = await { it.list.size == 1 }.list.single()
        vm.dispatch(WorkspacesIntent.BeginDelete(only.id))
        // Confirming deletion of the only workspace is refused: state gets a snackbar message and
        // the list is left unchanged.
        vm.dispatch(WorkspacesIntent.ConfirmDelete(null))
        val after = await { it.snackbarMessage != null }
        assertEquals(UiMessage.Dynamic("The last workspace cannot be deleted."), after.snackbarMessage)
        assertEquals(listOf(only), after.list)
    }
}
