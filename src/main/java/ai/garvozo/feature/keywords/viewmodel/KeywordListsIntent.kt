/*
 * Declares the keyword lists view model's inputs as a sealed hierarchy, so a when over them can be
 * exhaustive; object cases carry no data.
 */
package ai.garvozo.feature.keywords.viewmodel

/** Intents handled by the keyword lists view model. */
sealed class KeywordListsIntent {
    data object Load : KeywordListsIntent()
    /**
     * The id is nullable, matching the nullable selectedListId held in the state.
     */
    data class SelectList(val id: String?) : KeywordListsIntent()
    data class UpdateList(val id: String, val name: String) : KeywordListsIntent()
    data class DeleteList(val id: String) : KeywordListsIntent()
    data class CreateList(val name: String) : KeywordListsIntent()
    data class AddKeyword(val listId: String, val value: String) : KeywordListsIntent()
    data class DeleteKeyword(val listId: String, val keywordId: String) : KeywordListsIntent()
    data object ClearSnackbar : KeywordListsIntent()
    /**
     * Carries raw text-field input, mirrored by newKeywordValue in the state.
     */
    data class UpdateNewKeywordValue(val value: String) : KeywordListsIntent()
    data class UpdateNewListName(val value: String) : KeywordListsIntent()
}
