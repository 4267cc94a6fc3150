/*
 * Exercises KeywordListsViewModel with a real KeywordListsRepositoryImpl over a signed-in client.
 * The viewModel helper returns only after the first load ends, and awaitState skips loading
 * states, so each check sees a settled state. A second view model on the same client acts as a new
 * session to show what the server kept. Length and blank-name rules are checked on state.value
 * right after dispatch, so they apply before any request is sent.
 */
package ai.garvozo.keywords

import ai.garvozo.StandIn
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.keywords.data.KeywordListsRepositoryImpl
import ai.garvozo.feature.keywords.viewmodel.KeywordListsIntent
import ai.garvozo.feature.keywords.viewmodel.KeywordListsState
import ai.garvozo.feature.keywords.viewmodel.KeywordListsViewModel
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_auth_expired
import garvozo.composeapp.generated.resources.error_keyword_too_long
import garvozo.composeapp.generated.resources.error_keywords_list_name_too_long
import garvozo.composeapp.generated.resources.snackbar_no_keyword_lists
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

// Run on the Main (Swing) thread, as the screens do: the load a new view model starts is under
// way (isLoading) when its constructor returns.
class KeywordListsTest {
    /** A view model whose first load has ended. */
    private suspend fun viewModel(client: HttpClient = StandIn.signedInClient().first) =
        KeywordListsViewModel(KeywordListsRepositoryImpl(client)).also { it.awaitState { true } }

    /**
     * withTimeout throws after 10 s, which fails the test. Skipping isLoading states keeps a check
     * from matching the state held before a request's reply.
     */
    private suspend fun KeywordListsViewModel.awaitState(check: (KeywordListsState) -> Boolean) =
        withTimeout(10_000) { state.first { !it.isLoading && check(it) } }

    @Test
    fun `lists and keywords round trip through the view model and the server`() = runBlocking(Dispatchers.Main) {
        val client = StandIn.signedInClient().first
        val vm = viewModel(client)
        vm.dispatch(KeywordListsIntent.CreateList("Work"))
        val work = vm.awaitState { it.lists.size == 1 }.lists.single()
        // Creating a list also selects it.
        assertEquals(work.id, vm.state.value.selectedListId)
        vm.dispatch(KeywordListsIntent.AddKeyword(work.id, "budget"))
        vm.awaitState { it.lists.single().keywords.size == 1 }
        vm.dispatch(KeywordListsIntent.AddKeyword(work.id, "deadline"))
        vm.awaitState { it.lists.single().keywords.size == 2 }
        vm.dispatch(KeywordListsIntent.UpdateList(work.id, "Office"))
        // The rename reply replaces the list, so it must still carry its keywords.
        val renamed = vm.awaitState { it.lists.single().name == "Office" }.lists.single()
        assertEquals(listOf("budget", "deadline"), renamed.keywords.map { it.value })
        // Removes budget, the first keyword, leaving deadline.
        vm.dispatch(KeywordListsIntent.DeleteKeyword(work.id, renamed.keywords.first().id))
        vm.awaitState { it.lists.single().keywords.size == 1 }
        vm.dispatch(KeywordListsIntent.CreateList("Home"))
        // Creating Home moves the selection off Work, so setSelectedList puts it back for the
        // delete below.
        vm.awaitState { it.lists.size == 2 && it.selectedListId != work.id }
        vm.setSelectedList(work.id)

        // A new session loads what the server kept.
        val reloaded = viewModel(client).state.value.lists
        // The lists come back in the order they were created, with Office holding only deadline.
        assertEquals(listOf("Office" to listOf("deadline"), "Home" to emptyList()), reloaded.map { l -> l.name to l.keywords.map { it.value } })

        // Deleting the selected list moves the selection to the first remaining one.
        vm.dispatch(KeywordListsIntent.DeleteList(work.id))
        val afterDelete = vm.awaitState { it.lists.size == 1 }
        assertEquals(afterDelete.lists.single().id, afterDelete.selectedListId)
        // A third view model confirms that the deletion reached the server.
        assertEquals(listOf("Home"), viewModel(client).state.value.lists.map { it.name })
    }

    @Test
    fun `length rules, blank names and the no-lists guard`() = runBlocking(Dispatchers.Main) {
        val vm = viewModel()
        // A blank name is dropped without a snackbar or a request.
        vm.dispatch(KeywordListsIntent.CreateList("   "))
        assertNull(vm.state.value.snackbarMessage)
        vm.onToggleKeywordSearchRequest(true)
        // Asking for keyword search while there are no lists raises this message.
        assertEquals(UiMessage.Resource(Res.string.snackbar_no_keyword_lists), vm.state.value.snackbarMessage)
        // Clearing first means the next message can only come from the 31-character check.
        vm.dispatch(KeywordListsIntent.ClearSnackbar)
        // 31 characters are refused and 30 accepted, so a list name may have at most 30
        // characters. Keywords are checked the same way, with at most 64.
        vm.dispatch(KeywordListsIntent.CreateList("x".repeat(31)))
        assertEquals(UiMessage.Resource(Res.string.error_keywords_list_name_too_long), vm.state.value.snackbarMessage)
        vm.dispatch(KeywordListsIntent.CreateList("x".repeat(30)))
        val list = vm.awaitState { it.lists.isNotEmpty() }.lists.single()
        vm.dispatch(KeywordListsIntent.AddKeyword(list.id, "k".repeat(65)))
        assertEquals(UiMessage.Resource(Res.string.error_keyword_too_long), vm.state.value.snackbarMessage)
        vm.dispatch(KeywordListsIntent.AddKeyword(list.id, "k".repeat(64)))
        // Only the 30-character list went to the server, the blank one never did.
        val kept = vm.awaitState { it.lists.single().keywords.isNotEmpty() }.lists.single()
        assertEquals(64, kept.keywords.single().value.length)
    }

    @Test
    fun `a failed first load shows the full-screen error, a later failure the snackbar`() = runBlocking(Dispatchers.Main) {
        val (client, user) = StandIn.signedInClient()
        val vm = viewModel(client)
        vm.dispatch(KeywordListsIntent.CreateList("Work"))
        vm.awaitState { it.lists.isNotEmpty() }
        // Removing every access token mapped to this user makes the client's next request fail as
        // auth expired.
        StandIn.store.accessTokens.values.removeIf { it == user.id }
        vm.loadLists()
        val failed = vm.awaitState { it.snackbarMessage != null }
        assertEquals(UiMessage.Resource(Res.string.error_auth_expired), failed.snackbarMessage)
        // Since a load had already succeeded, the failure only raises the snackbar, and the lists
        // already shown stay.
        assertTrue(!failed.hasError && failed.lists.isNotEmpty())
        // A new view model on the same client fails its first load, which sets hasError and leaves
        // no snackbar.
        val fresh = viewModel(client).state.value
        assertTrue(fresh.hasError && fresh.snackbarMessage == null)
    }
}
