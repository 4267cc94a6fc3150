/*
 * Holds the keyword lists screen state; every field has a default, so KeywordListsState() is an
 * empty, idle screen with nothing selected.
 */
package ai.garvozo.feature.keywords.viewmodel

import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.keywords.data.KeywordListDto
import androidx.compose.runtime.Immutable

/**
 * Lets Compose treat the state as stable and skip recomposition when it is unchanged.
 */
@Immutable
data class KeywordListsState(
    val lists: List<KeywordListDto> = emptyList(),
    val selectedListId: String? = null,
    val newListName: String = "",
    val newKeywordValue: String = "",
    val isLoading: Boolean = false,
    val hasError: Boolean = false,
    val snackbarMessage: UiMessage? = null
)
