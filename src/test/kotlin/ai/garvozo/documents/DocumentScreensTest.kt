/*
 * Drives the document screens the way a user would. A remembered flag first shows
 * TemplateSelectionScreen, whose onGenerate sends the chosen templates to DocumentViewModel as a
 * GenerateBatch and flips the flag to show DocumentDetailScreen. The test then edits, renames and
 * deletes the generated document through the detail screen. Each change is checked against the
 * server through DocumentRepository, polling with waitUntil because the screen saves in the
 * background.
 */
package ai.garvozo.documents

import ai.garvozo.chat.signedInSession
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.documents.data.DocumentRepository
import ai.garvozo.feature.documents.view.DocumentDetailScreen
import ai.garvozo.feature.documents.view.TemplateSelectionScreen
import ai.garvozo.feature.documents.viewmodel.DocumentIntent
import ai.garvozo.feature.documents.viewmodel.DocumentViewModel
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class DocumentScreensTest {
    @Test
    fun `a template chosen within the credits is generated, opened, edited, renamed and deleted from the screens`() = runComposeUiTest {
        val (sid, token) = signedInSession(paid = true)
        val repo = DocumentRepository { token }
        val vm = DocumentViewModel(repo)
        setContent {
            var choosing by remember { mutableStateOf(true) }
            if (choosing) {
                // The available credits equal one document's cost, so one template fits and two do
                // not.
                TemplateSelectionScreen(availableCredits = 8, docGenerateCost = 8, onCancel = {}, onGenerate = {
                    choosing = false
                    vm.dispatch(DocumentIntent.GenerateBatch(sid, it))
                })
            } else DocumentDetailScreen(vm, sid, onBack = {})
        }
        // Each template costs 8, so selecting two shows 16 and disables Generate, and deselecting
        // Email brings the button back to 8 and enables it.
        onNodeWithText("Meeting minutes").performClick()
        onNodeWithText("Email").performClick()
        onNodeWithText("Generate (16 credits)").assertIsNotEnabled()
        onNodeWithText("Email").performClick()
        onNodeWithText("Generate (8 credits)").assertIsEnabled().performClick()
        // selectedDocument becomes non-null once generation finishes and the detail screen has
        // opened the document.
        waitUntil(timeoutMillis = 15_000) { vm.uiState.value.selectedDocument != null }
        // The title bar (the rendered markdown repeats it as its heading).
        onAllNodesWithText("Meeting minutes: Release sync").onFirst().assertIsDisplayed()
        // The id is taken from state so that the server checks below target exactly this document.
        val id = vm.uiState.value.selectedDocument!!.id

        onNodeWithContentDescription("Edit").performClick()
        // In edit mode the first text field is the title and the second is the markdown body.
        onAllNodes(hasSetTextAction())[0].performTextReplacement("Friday minutes")
        onAllNodes(hasSetTextAction())[1].performTextReplacement("# Minutes\n\nShip on Friday.")
        onNodeWithContentDescription("Save").performClick()
        // Calling runBlocking inside waitUntil polls the server until the save has landed, and the
        // content is checked only after that.
        waitUntil(timeoutMillis = 15_000) { runBlocking { (repo.getDocument(id) as Resource.Success).data.title } == "Friday minutes" }
        assertEquals("# Minutes\n\nShip on Friday.", runBlocking { (repo.getDocument(id) as Resource.Success).data.content })
        // The rendered body shows the new text once it has been saved.
        waitUntilAtLeastOneExists(hasText("Ship on Friday."), 15_000)

        onNodeWithContentDescription("Delete").performClick()
        // This confirms the dialog that the Delete icon opened.
        onNodeWithText("Delete").performClick()
        // Deletion is complete once the server lists no documents for the session.
        waitUntil(timeoutMillis = 15_000) { runBlocking { (repo.listDocuments(sid) as Resource.Success).data.isEmpty() } }
    }
}
