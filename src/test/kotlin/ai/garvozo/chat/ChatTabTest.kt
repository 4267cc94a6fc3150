/*
 * Renders ChatTab with a ChatViewModel built on a ChatRepository whose token lambda returns a
 * signed-in session's access token, then checks what the screen shows. The paid test seeds a long
 * thread in StandIn.store, types and sends a question through the UI, waits on view-model state
 * for the reply, then deletes the thread from the screen and confirms with a fresh repository that
 * the server holds no messages. The locked test checks that the upgrade button calls back and that
 * a locked tab never starts loading.
 */
package ai.garvozo.chat

import ai.garvozo.StandIn
import ai.garvozo.feature.chat.data.ChatRepository
import ai.garvozo.feature.chat.viewmodel.ChatViewModel
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.history.view.ChatTab
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import standin.ChatMessage
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ChatTabTest {
    @Test
    fun `a question is answered from the transcript at the end of a long thread, scrolled into view with the cost and the total, then the thread is deleted`() = runComposeUiTest {
        val (sid, token) = signedInSession(paid = true)
        // Odd-numbered messages are from the user and even-numbered ones are assistant replies
        // costing 6 each, so the 15 replies already total 90 credits before the question is asked.
        StandIn.store.chats[sid] = CopyOnWriteArrayList((1..30).map {
            ChatMessage("m$it", sid, if (it % 2 == 1) "user" else "assistant", "Earlier message $it", it.toLong(), "", if (it % 2 == 0) 6 else 0)
        })
        val vm = ChatViewModel(ChatRepository { token })
        setContent { ChatTab(sessionId = sid, viewModel = vm, isLocked = false, perMessageCost = 6, onUpgrade = {}) }
        // The thread must be fully loaded before sending, or the count checks below would mix
        // loaded and new messages.
        waitUntil(timeoutMillis = 15_000) { vm.state.value.messages.size == 30 }
        onNode(hasSetTextAction()).performTextInput("When does the billing page ship?")
        onNodeWithContentDescription("Send").performClick()
        // 30 seeded messages plus the question and its reply make 32, and isStreaming false means
        // the reply has finished arriving.
        waitUntil(timeoutMillis = 15_000) { vm.state.value.messages.size == 32 && !vm.state.value.isStreaming }
        // The reply sits at the end of a 32-message list, so seeing it displayed shows the list
        // scrolled to the bottom; its text comes from the seeded transcript.
        onNodeWithText("We agreed to ship the billing page on Friday.", substring = true).assertIsDisplayed()
        onNodeWithText("6 credits per message").assertIsDisplayed()
        // 90 credits from the seeded replies plus 6 for the new reply give 96.
        onNodeWithText("Credits used in this chat: 96").assertIsDisplayed()

        onNodeWithText("Delete chat").performClick()
        // The second click confirms the dialog that the first click opened.
        onNodeWithText("Delete").performClick()
        waitUntil(timeoutMillis = 15_000) { vm.state.value.messages.isEmpty() }
        // A new repository reads straight from the server, so the empty list shows the deletion
        // was stored and not just cleared in the view.
        assertEquals(Resource.Success(emptyList()), runBlocking { ChatRepository { token }.getMessages(sid) })
    }

    @Test
    fun `on the FREE plan the tab shows the upgrade prompt and loads nothing`() = runComposeUiTest {
        // No token lambda is given, because a locked tab must not reach the repository at all.
        val vm = ChatViewModel(ChatRepository())
        var upgrade = false
        setContent { ChatTab(sessionId = "any", viewModel = vm, isLocked = true, perMessageCost = 6, onUpgrade = { upgrade = true }) }
        onNodeWithText("Chat is a Pro feature").assertIsDisplayed()
        onNodeWithText("Upgrade to Pro").performClick()
        assertTrue(upgrade)
        assertFalse(vm.state.value.isLoading || vm.state.value.hasLoaded)
    }
}
