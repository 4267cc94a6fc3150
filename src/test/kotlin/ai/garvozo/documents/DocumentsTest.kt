/*
 * Checks document generation through DocumentViewModel alone, reading state with the await helper
 * from the chat tests. On a paid session, a two-template batch is generated with content taken
 * from the seeded transcript. On a free account the same request is refused, and the refusal
 * arrives as a resource message in uiState.error.
 */
package ai.garvozo.documents

import ai.garvozo.chat.await
import ai.garvozo.chat.signedInSession
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.documents.data.DocumentRepository
import ai.garvozo.feature.documents.viewmodel.DocumentIntent
import ai.garvozo.feature.documents.viewmodel.DocumentViewModel
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_documents_failed_quota
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DocumentsTest {
    @Test
    fun `a batch of templates is generated two seconds apart, each from the transcript`() = runBlocking {
        val (sid, token) = signedInSession(paid = true)
        val vm = DocumentViewModel(DocumentRepository { token })
        vm.dispatch(DocumentIntent.LoadDocuments(sid))
        // Loading first means the documents list starts from the loaded empty state, so a count of
        // two can only come from the batch.
        vm.uiState.await { it.hasLoaded }
        val started = System.currentTimeMillis()
        vm.dispatch(DocumentIntent.GenerateBatch(sid, listOf("MINUTES", "STATUS_REPORT")))
        val generated = vm.uiState.await { it.documents.size == 2 }
        // The two documents are generated two seconds apart, so the whole batch takes at least
        // 2000 ms from the moment it starts.
        assertTrue(System.currentTimeMillis() - started >= 2000)
        val minutes = generated.documents.single { it.type == "MINUTES" }
        // The action item from the seeded transcript appears as a bullet in the minutes.
        assertTrue("- Ana will write the release notes." in minutes.content!!)
    }

    @Test
    fun `generation on a FREE account is refused with the quota message`() = runBlocking {
        val (sid, token) = signedInSession(paid = false)
        val vm = DocumentViewModel(DocumentRepository { token })
        vm.dispatch(DocumentIntent.GenerateBatch(sid, listOf("EMAIL")))
        val refused = vm.uiState.await { it.error != null }
        assertEquals(UiMessage.Resource(Res.string.error_documents_failed_quota), refused.error)
    }
}
