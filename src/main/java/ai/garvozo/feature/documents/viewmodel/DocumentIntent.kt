/*
 * Lists each documents-screen action as a sealed subtype, so a when over DocumentIntent can be
 * exhaustive without an else branch.
 */
package ai.garvozo.feature.documents.viewmodel

sealed class DocumentIntent {
    data class LoadDocuments(val sessionId: String) : DocumentIntent()
    data class SelectDocument(val documentId: String) : DocumentIntent()
    data class GenerateBatch(val sessionId: String, val types: List<String>) : DocumentIntent()
    data class DeleteDocument(val documentId: String, val sessionId: String) : DocumentIntent()
    data class EnterEditMode(val documentId: String) : DocumentIntent()
    /**
     * Actions with no payload are data objects, so one shared instance serves every use.
     */
    data object CancelEdit : DocumentIntent()
    data class SaveEdit(val documentId: String, val content: String, val title: String) : DocumentIntent()
    data object ClearError : DocumentIntent()
}
