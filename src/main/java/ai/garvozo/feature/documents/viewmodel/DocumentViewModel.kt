/*
 * Turns user intents into analytics events and repository calls, and keeps all screen state in one
 * `DocumentUiState` flow. `dispatch` sends an analytics event for most intents and then routes to
 * a private handler. Selection and edit-mode changes update state at once. Loading, batch
 * generation, deletion and saving start coroutines in `viewModelScope` and fold repository results
 * back in through `update`. Deletion and saving change the local list before the server answers.
 * Any failure is written to `error`, which stays set until `ClearError` arrives.
 */
package ai.garvozo.feature.documents.viewmodel

import ai.garvozo.feature.data.ErrorKind
import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.documents.data.DocumentRepository
import ai.garvozo.telemetry.analyticsCapture
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_documents_failed_generic
import garvozo.composeapp.generated.resources.error_documents_failed_quota

class DocumentViewModel(
    private val repository: DocumentRepository
) : ViewModel() {

    /**
     * Internal rather than private, so code in the same module can write state directly;
     * everything else reads it through the read-only `uiState`.
     */
    internal val _uiState = MutableStateFlow(DocumentUiState())
    val uiState: StateFlow<DocumentUiState> = _uiState.asStateFlow()

    fun dispatch(intent: DocumentIntent) {
        when (intent) {
            is DocumentIntent.LoadDocuments -> {
                analyticsCapture(
                    event = "documents_loaded",
                    properties = mapOf("session_id" to intent.sessionId)
                )
                loadDocuments(intent.sessionId)
            }
            is DocumentIntent.SelectDocument -> {
                // The type is looked up in the current list before selecting; an id that is not in
                // the list still sends the event, with a null type.
                val docType = _uiState.value.documents.find { it.id == intent.documentId }?.type
                analyticsCapture(
                    event = "document_selected",
                    properties = mapOf(
                        "document_id" to intent.documentId,
                        "document_type" to docType
                    )
                )
                selectDocument(intent.documentId)
            }
            is DocumentIntent.GenerateBatch -> {
                analyticsCapture(
                    event = "documents_batch_generated",
                    properties = mapOf(
                        "session_id" to intent.sessionId,
                        "types" to intent.types,
                        "batch_size" to intent.types.size
                    )
                )
                generateBatch(intent.sessionId, intent.types)
            }
            is DocumentIntent.DeleteDocument -> {
                // The lookup must run before `deleteDocument`, because that call removes the
                // document from the list at once; looking it up afterwards would always give a
                // null type.
                val docType = _uiState.value.documents.find { it.id == intent.documentId }?.type
                analyticsCapture(
                    event = "document_deleted",
                    properties = mapOf(
                        "document_id" to intent.documentId,
                        "document_type" to docType
                    )
                )
                deleteDocument(intent.documentId, intent.sessionId)
            }
            is DocumentIntent.EnterEditMode -> {
                analyticsCapture(
                    event = "document_edit_started",
                    properties = mapOf("document_id" to intent.documentId)
                )
                enterEditMode(intent.documentId)
            }
            is DocumentIntent.CancelEdit -> cancelEdit()
            is DocumentIntent.SaveEdit -> {
                analyticsCapture(
                    event = "document_edit_saved",
                    properties = mapOf(
                        "document_id" to intent.documentId,
                        "title_length" to intent.title.length,
                        "content_length" to intent.content.length
                    )
                )
                saveEdit(intent.documentId, intent.content, intent.title)
            }
            is DocumentIntent.ClearError -> _uiState.update { it.copy(error = null) }
        }
    }

    private fun loadDocuments(sessionId: String) {
        viewModelScope.launch {
            // The loading flag is set inside the coroutine, so two overlapping loads both write
            // state, and whichever finishes last decides the final list.
            _uiState.update { it.copy(isLoading = true) }
            when (val result = repository.listDocuments(sessionId)) {
                is Resource.Success -> {
                    // An existing selection is kept even if its id is missing from the new list.
                    // Otherwise the first item is chosen: with no selection and `[a, b]`, `a` is
                    // selected; an empty list leaves the selection null.
                    _uiState.update { current ->
                        current.copy(
                            isLoading = false,
                            hasLoaded = true,
                            documents = result.data,
                            selectedDocumentId = current.selectedDocumentId
                                ?: result.data.firstOrNull()?.id,
                            contentVersion = current.contentVersion + 1
                        )
                    }
                }
                is Resource.Error -> {
                    // On failure the old documents stay in place, and `hasLoaded` is still set so
                    // the screen can tell an attempt was made.
                    _uiState.update {
                        it.copy(isLoading = false, hasLoaded = true, error = result.message)
                    }
                }
                is Resource.Loading -> Unit
            }
        }
    }

    /**
     * The id is not checked against the list. Selecting also leaves edit mode and bumps
     * `contentVersion`.
     */
    private fun selectDocument(documentId: String) {
        _uiState.update {
            it.copy(
                selectedDocumentId = documentId,
                isEditing = false,
                contentVersion = it.contentVersion + 1
            )
        }
    }

    private fun generateBatch(sessionId: String, types: List<String>) {
        // Mark all requested types as generating
        _uiState.update {
            // The whole set is replaced, so a batch started while another runs overwrites the
            // earlier batch's pending types. Duplicate types collapse into one entry.
            it.copy(
                generatingTypes = types.toSet()
            )
        }

        viewModelScope.launch {
            // Generate documents one by one, two seconds apart
            val failures = mutableListOf<Pair<String, ErrorKind>>()
            for ((index, type) in types.withIndex()) {
                // The wait comes only between requests. Three types give two waits, about four
                // seconds on top of the request time.
                if (index > 0) delay(2000)
                val result = repository.generateDocument(sessionId, type)

                // Each type is removed once its request finishes, whether it succeeded or failed.
                // A duplicate type is removed on its first completion.
                _uiState.update { current ->
                    current.copy(
                        generatingTypes = current.generatingTypes - type
                    )
                }

                if (result is Resource.Error) {
                    failures += type to result.kind
                }
            }

            if (failures.isNotEmpty()) {
                // Only one message is shown however many types failed, and a quota error wins. For
                // example, failures of kinds `[generic, quota]` show the quota message.
                val hasQuotaError = failures.any { (_, kind) -> kind == ErrorKind.QuotaExceeded }
                val errorMessage = if (hasQuotaError) {
                    UiMessage.Resource(Res.string.error_documents_failed_quota)
                } else {
                    UiMessage.Resource(Res.string.error_documents_failed_generic)
                }
                _uiState.update {
                    it.copy(error = errorMessage)
                }
            }

            // Refresh the list from the server
            val listResult = repository.listDocuments(sessionId)
            // The refresh runs even after failures. A refresh error overwrites the generation
            // message, and `isLoading` and `hasLoaded` are left unchanged here.
            when (listResult) {
                is Resource.Success -> {
                    _uiState.update {
                        it.copy(
                            documents = listResult.data,
                            selectedDocumentId = it.selectedDocumentId
                                ?: listResult.data.firstOrNull()?.id,
                            contentVersion = it.contentVersion + 1
                        )
                    }
                }
                is Resource.Error -> {
                    _uiState.update {
                        it.copy(
                            error = listResult.message
                        )
                    }
                }
                is Resource.Loading -> Unit
            }
        }
    }

    private fun deleteDocument(documentId: String, sessionId: String) {
        // Optimistic removal
        val current = _uiState.value.documents
        val updated = current.filter { it.id != documentId }
        // If the deleted document was selected, the first remaining one takes its place. For
        // example, deleting `a` from `[a, b, c]` selects `b`, and deleting the last item leaves
        // the selection null.
        val newSelectedId = if (_uiState.value.selectedDocumentId == documentId) {
            updated.firstOrNull()?.id
        } else {
            _uiState.value.selectedDocumentId
        }

        // Writes values derived from the snapshot read above instead of from `it`.
        _uiState.update {
            it.copy(
                documents = updated,
                selectedDocumentId = newSelectedId,
                contentVersion = it.contentVersion + 1
            )
        }

        viewModelScope.launch {
            // Success needs no work because the item is already gone locally. On failure
            // `loadDocuments` starts its own coroutine; the reloaded list brings the item back,
            // but the new selection is kept because it is non-null.
            when (val result = repository.deleteDocument(documentId)) {
                is Resource.Error -> {
                    _uiState.update { it.copy(error = result.message) }
                    // Reload to restore server state
                    loadDocuments(sessionId)
                }
                is Resource.Success, is Resource.Loading -> Unit
            }
        }
    }

    private fun enterEditMode(documentId: String) {
        // An unknown id still enters edit mode, with an empty title. A document with a null title
        // falls back to its type.
        val doc = _uiState.value.documents.find { it.id == documentId }
        _uiState.update { current ->
            current.copy(
                isEditing = true,
                editingTitle = doc?.title ?: doc?.type ?: ""
            )
        }
    }

    /**
     * Bumps `contentVersion` but leaves `editingTitle` as it was.
     */
    private fun cancelEdit() {
        _uiState.update { current ->
            current.copy(
                isEditing = false,
                contentVersion = current.contentVersion + 1
            )
        }
    }

    private fun saveEdit(documentId: String, content: String, title: String) {
        // An unknown id returns early: edit mode stays on and no request is sent.
        val original = _uiState.value.documents.find { it.id == documentId } ?: return

        // Optimistic local update of the document model
        val updatedDoc = original.copy(
            content = content,
            title = title
        )

        // Unlike the other list changes, this update does not bump `contentVersion`.
        _uiState.update { current ->
            current.copy(
                isEditing = false,
                documents = current.documents.map { d ->
                    if (d.id == documentId) updatedDoc else d
                },
            )
        }

        // Fire-and-forget both requests. Only update state on error.
        viewModelScope.launch {
            // The two requests run one after the other, so the title request waits for the content
            // request and is still sent if content failed. A failure does not roll back the local
            // copy, and a title error overwrites a content error.
            when (val contentResult = repository.updateDocumentContent(documentId, content)) {
                is Resource.Error -> _uiState.update {
                    it.copy(error = contentResult.message)
                }
                is Resource.Success, is Resource.Loading -> Unit
            }

            // Update title if it changed
            if (title != original.title) {
                // Compared with the title before the edit, so an unchanged title sends only the
                // content request.
                when (val titleResult = repository.updateDocumentTitle(documentId, title)) {
                    is Resource.Error -> _uiState.update {
                        it.copy(error = titleResult.message)
                    }
                    is Resource.Success, is Resource.Loading -> Unit
                }
            }
        }
    }
}
