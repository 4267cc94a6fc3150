/*
 * Renders HistoryScreen inside the Koin scope that AuthRepository publishes through userScope
 * after sign-in. All fixtures are lazy values in the companion, so Koin, the user, the workspaces
 * and the recordings are each made once per class and shared by both tests. The lazy chain fixes
 * their order: Koin, then the signed-in user, then the workspaces, then recordings that point at
 * Home. showHistory forces every seed, makes Home active and waits for the list before a test
 * clicks. Results are checked both on screen and on the seeded objects in StandIn.store, which
 * change as the server handles requests.
 */
package ai.garvozo.history

import ai.garvozo.StandIn
import ai.garvozo.auth.AuthRepository
import ai.garvozo.auth.supabase
import ai.garvozo.data.AppSettingsRepository
import ai.garvozo.di.appModule
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.history.view.HistoryScreen
import ai.garvozo.feature.history.viewmodel.HistoryIntent
import ai.garvozo.feature.history.viewmodel.HistoryViewModel
import ai.garvozo.feature.workspace.data.WorkspaceRepository
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.compose.ui.test.waitUntilDoesNotExist
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.compose.scope.UnboundKoinScope
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import standin.Workspace
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The History screen as MainScreen calls it, in the user scope that signing in opens: the
 * program's module, a FREE account signed in by email code, two workspaces and two local
 * recordings at the stand-in.
 */
@OptIn(ExperimentalTestApi::class)
class HistoryScreenTest {
    private companion object {
        /**
         * StandIn.store is touched first so that it is initialized before appModule's services are
         * created.
         */
        val koin by lazy {
            StandIn.store
            startKoin { modules(appModule) }.koin
        }
        val auth by lazy { koin.get<AuthRepository>() }
        /**
         * Clearing any leftover session means the sign-in below opens a fresh user scope for this
         * new user.
         */
        val user by lazy {
            runBlocking {
                supabase.auth.awaitInitialization()
                supabase.auth.clearSession()
                val email = "history-${System.nanoTime()}@example.com"
                auth.sendEmailOtp(email, true)
                auth.verifyEmailOtp(email, StandIn.store.outbox.getValue(email).code)
                // Reads the user the sign-in created back from the store by email.
                StandIn.store.users.values.first { it.email == email }
            }
        }
        /**
         * Workspace ids include the user id, so they are unique for each run; Home is the default
         * workspace.
         */
        val home by lazy { Workspace("home-${user.id}", user.id, "Home", null, isDefault = true).also { StandIn.store.workspaces += it } }
        val clients by lazy { Workspace("clients-${user.id}", user.id, "Clients", "#2E7D32", isDefault = false).also { StandIn.store.workspaces += it } }
        val standup by lazy { recording("Standup", "2026-05-04T09:00:00Z") }
        val review by lazy { recording("Design review", "2026-05-05T09:00:00Z") }

        /**
         * Each recording is marked as locally transcribed and filed in Home; reading home here
         * also creates that workspace before the recording refers to it.
         */
        fun recording(title: String, at: String) =
            seedMeeting(user, title, at, "The mockups are ready.", "We test them on Monday.").apply {
                transcriptionSource = "local"; workspaceId = home.id
            }
    }

    /** Seeds the account (once), makes Home active, and shows the screen in the user scope. */
    private fun androidx.compose.ui.test.ComposeUiTest.showHistory(onUpgrade: () -> Unit = {}) {
        // The seeds are lazy: made once, before the first screen loads.
        listOf(home, clients, standup, review)
        // Home must be active before the screen loads, because the list shows only the active
        // workspace's sessions.
        runBlocking { koin.get<AppSettingsRepository>().setActiveWorkspaceId(home.id) }
        // Waits up to 15 seconds for the scope that the sign-in opened.
        val scope = runBlocking { withTimeout(15_000) { auth.userScope.filterNotNull().first() } }
        // The view model lives in the user scope: a detail another test opened is closed.
        scope.get<HistoryViewModel>().dispatch(HistoryIntent.CloseDetail)
        // UnboundKoinScope lets HistoryScreen resolve its view model from the user scope instead
        // of the root scope.
        setContent { UnboundKoinScope(scope) { HistoryScreen(onUpgrade = onUpgrade) } }
        // The review recording's title appearing means the list has loaded.
        waitUntilAtLeastOneExists(hasText(review.title), 15_000)
    }

    @Test
    fun `a card's actions - a refused summary and a deletion show their messages, a moved session follows its workspace`() = runComposeUiTest {
        showHistory()
        onNodeWithText(standup.title).performClick()
        // A FREE account has no credits for a summary, so the request is refused with this
        // message.
        onNodeWithContentDescription("Generate summary").performClick()
        waitUntilAtLeastOneExists(hasText("Not enough credits for a summary"), 15_000)

        onNodeWithContentDescription("Move to workspace").performClick()
        onNodeWithText("Move to").assertIsDisplayed()
        onNodeWithText("Clients").performClick()
        // standup is the store's own object, so its workspaceId changes once the server has
        // handled the move.
        waitUntil(timeoutMillis = 15_000) { standup.workspaceId == clients.id }
        // The moved session leaves the Home list, which is still the active one.
        waitUntilDoesNotExist(hasText(standup.title), 15_000)
        runBlocking { koin.get<AppSettingsRepository>().setActiveWorkspaceId(clients.id) }
        waitUntilAtLeastOneExists(hasText(standup.title), 15_000)
        // review stayed in Home, so it is not listed once Clients is active.
        onNodeWithText(review.title).assertDoesNotExist()
        // Each workspace now holds one of the two recordings.
        val counts = (runBlocking { koin.get<WorkspaceRepository>().list().last() } as Resource.Success).data.associate { it.name to it.sessionCount }
        assertEquals(mapOf("Home" to 1, "Clients" to 1), counts)

        onNodeWithText(standup.title).performClick()
        onNodeWithContentDescription("Delete session").performClick()
        onNodeWithText("Remove").performClick()
        waitUntilAtLeastOneExists(hasText("Session deleted."), 15_000)
        // Deletion removes the meeting from the store itself.
        assertNull(StandIn.store.meetings[standup.id])
    }

    @Test
    fun `a session's detail - the locked chat's upgrade is handed on, a speaker is renamed with the mouse`() = runComposeUiTest {
        var upgraded = false
        showHistory(onUpgrade = { upgraded = true })
        onNodeWithText(review.title).performClick()
        onNodeWithContentDescription("View transcription").performClick()
        // The tabs show once the detail has loaded.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Chat", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Chat", useUnmergedTree = true).performClick()
        // The FREE account's chat tab is locked, and its upgrade button reaches the callback
        // passed to showHistory.
        onNodeWithText("Upgrade to Pro").performClick()
        assertTrue(upgraded)

        onNodeWithText("Transcript", useUnmergedTree = true).performClick()
        // Speaker 1 labels speaker id 1, whose lines alternate with speaker 0's, so the saved map
        // is keyed by "1"; mouse clicks are used to open the rename field and to save.
        onAllNodesWithText("Speaker 1").onFirst().performMouseInput { click() }
        onNode(hasSetTextAction()).performMouseInput { click() }.performTextReplacement("Dana")
        onNodeWithText("Save").performMouseInput { click() }
        // review is the store's object, so the saved names appear on it once the server has
        // handled the rename.
        waitUntil(timeoutMillis = 15_000) { review.speakerNames == mapOf("1" to "Dana") }
        onAllNodesWithText("Dana").onFirst().assertIsDisplayed()
    }
}
