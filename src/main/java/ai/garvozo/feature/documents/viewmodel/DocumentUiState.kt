/*
 * Holds the documents screen state as one immutable snapshot; selection, emptiness and generating
 * status are computed from stored fields, so they cannot drift out of step with them.
 */
package ai.garvozo.feature.documents.viewmodel

import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.documents.data.DocumentDto
import androidx.compose.runtime.Immutable

@Immutable
data class DocumentUiState(
    val isLoading: Boolean = false,
    val hasLoaded: Boolean = false,
    val error: UiMessage? = null,
    val documents: List<DocumentDto> = emptyList(),
    val selectedDocumentId: String? = null,
    val isEditing: Boolean = false,
    val editingTitle: String = "",
    val generatingTypes: Set<String> = emptySet(),
    val contentVersion: Int = 0
) {
    /**
     * Null when no id is selected or no document in the list carries that id.
     */
    val selectedDocument: DocumentDto?
        get() = documents.firstOrNull { it.id == selectedDocumentId }

    val hasDocuments: Boolean get() = documents.isNotEmpty()

    val isGenerating: Boolean get() = generatingTypes.isNotEmpty()
}
