package ai.garvozo.documents

import ai.garvozo.chat.await
import ai.garvozo.chat.signedInSession
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.documents.data.DocumentRepository
import ai.garvozo.feature.documents.viewmodel.DocumentIntent
import ai.garvozo.feature.documents.viewmodel.DocumentViewModel
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_documents_failed_quota
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DocumentsTest {
    @Test
    fun `documents are generated two seconds apart, then edited, renamed and deleted`() = runBlocking {
        val sid = signedInSession(paid = true)
        val vm = DocumentViewModel(DocumentRepository())
        vm.dispatch(DocumentIntent.LoadDocuments(sid))
        vm.uiState.await { it.hasLoaded }
        val started = System.currentTimeMillis()
        vm.dispatch(DocumentIntent.GenerateBatch(sid, listOf("MINUTES", "STATUS_REPORT")))
        val generated = vm.uiState.await { it.documents.size == 2 }
        assertTrue(System.currentTimeMillis() - started >= 2000)
        val minutes = generated.documents.single { it.type == "MINUTES" }
        assertTrue("- Ana will write the release notes." in minutes.content!!)

        vm.dispatch(DocumentIntent.EnterEditMode(minutes.id))
        vm.dispatch(DocumentIntent.SaveEdit(minutes.id, "# Minutes\n\nShip on Friday.", "Friday minutes"))
        val repo = DocumentRepository()
        withTimeout(15_000) {
            while ((repo.getDocument(minutes.id) as? Resource.Success)?.data?.title != "Friday minutes") delay(50)
        }
        assertEquals("# Minutes\n\nShip on Friday.", (repo.getDocument(minutes.id) as Resource.Success).data.content)

        vm.dispatch(DocumentIntent.DeleteDocument(minutes.id, sid))
        withTimeout(15_000) {
            while ((repo.listDocuments(sid) as Resource.Success).data.size != 1) delay(50)
        }
        assertEquals(listOf("STATUS_REPORT"), vm.uiState.value.documents.map { it.type })
    }

    @Test
    fun `generation on a FREE account is refused with the quota message`() = runBlocking {
        val sid = signedInSession(paid = false)
        val vm = DocumentViewModel(DocumentRepository())
        vm.dispatch(DocumentIntent.GenerateBatch(sid, listOf("EMAIL")))
        val refused = vm.uiState.await { it.error != null }
        assertEquals(UiMessage.Resource(Res.string.error_documents_failed_quota), refused.error)
    }
}
