/*
 * Holds the screen state for keyword lists and their keywords, and applies every user action to
 * it. Actions enter through dispatch, which sends an analytics event and then either edits the
 * state at once or starts a coroutine that collects a repository flow. Each flow's Loading,
 * Success and Error results are folded into the one state flow. On success the change is applied
 * to the in-memory lists rather than by fetching again. Construction starts the first load.
 */
package ai.garvozo.feature.keywords.viewmodel

import ai.garvozo.feature.data.Resource
import ai.garvozo.feature.data.UiMessage
import ai.garvozo.feature.keywords.data.KeywordListsRepository
import ai.garvozo.telemetry.analyticsCapture

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_keyword_too_long
import garvozo.composeapp.generated.resources.error_keywords_list_name_too_long
import garvozo.composeapp.generated.resources.snackbar_no_keyword_lists

class KeywordListsViewModel(
  private val repo: KeywordListsRepository,
) : ViewModel() {

  /**
   * Single source of truth that the UI observes read-only through state. Every path writes a copy
   * of the current value, and isLoading is one flag shared by all operations, so the most recent
   * emission of any flow decides it.
   */
  private val _state = MutableStateFlow(KeywordListsState())
  val state = _state.asStateFlow()

  /**
   * Runs the Load intent on construction, so a fetch begins as soon as the ViewModel exists.
   */
  init { dispatch(KeywordListsIntent.Load) }

  /**
   * Entry point for all intents. The four field and snackbar intents change state synchronously
   * with no repository call.
   */
  fun dispatch(intent: KeywordListsIntent) {
    when (intent) {
      is KeywordListsIntent.Load -> {
        // The counts are read before loadLists runs, so they describe the lists already in memory;
        // on the call from init both are 0.
        analyticsCapture("keyword_lists_loaded", mapOf(
          "list_count" to _state.value.lists.size,
          "total_keyword_count" to _state.value.lists.sumOf { it.keywords.size },
        ))
        loadLists()
      }
      is KeywordListsIntent.CreateList -> {
        analyticsCapture("keyword_list_created", mapOf("list_name_length" to intent.name.length))
        createList(intent.name)
      }
      is KeywordListsIntent.UpdateList -> {
        analyticsCapture("keyword_list_updated", mapOf(
          "list_id" to intent.id,
          "new_name_length" to intent.name.length,
        ))
        updateList(intent.id, intent.name)
      }
      is KeywordListsIntent.AddKeyword -> {
        analyticsCapture("keyword_added", mapOf(
          "list_id" to intent.listId,
          "keyword_length" to intent.value.length,
        ))
        addKeyword(intent.listId, intent.value)
      }
      is KeywordListsIntent.DeleteList -> {
        // The deleted list is looked up before deletion so its keyword count can be reported; an
        // unknown id reports 0.
        val list = _state.value.lists.firstOrNull { it.id == intent.id }
        analyticsCapture("keyword_list_deleted", mapOf(
          "list_id" to intent.id,
          "keyword_count" to (list?.keywords?.size ?: 0),
        ))
        deleteList(intent.id)
      }
      is KeywordListsIntent.DeleteKeyword -> {
        analyticsCapture("keyword_deleted", mapOf(
          "list_id" to intent.listId,
          "keyword_id" to intent.keywordId,
        ))
        deleteKeyword(intent.listId, intent.keywordId)
      }
      is KeywordListsIntent.SelectList -> {
        analyticsCapture("keyword_list_selected", mapOf("list_id" to intent.id))
        // Stores the id as given without checking that such a list exists; null clears the
        // selection.
        _state.value = _state.value.copy(selectedListId = intent.id)
      }
      is KeywordListsIntent.UpdateNewListName -> {
        _state.value = _state.value.copy(newListName = intent.value)
      }
      is KeywordListsIntent.UpdateNewKeywordValue -> {
        _state.value = _state.value.copy(newKeywordValue = intent.value)
      }
      is KeywordListsIntent.ClearSnackbar -> {
        _state.value = _state.value.copy(snackbarMessage = null)
      }
    }
  }

  /**
   * Each call launches a new collector in viewModelScope, so calling it again while a fetch is
   * running gives two concurrent collectors writing the same state.
   */
  fun loadLists() {
    viewModelScope.launch {
      // Loading also resets hasError, so a retry after a full-screen error hides that error while
      // it runs.
      repo.fetchLists().collect { result ->
        when (result) {
          is Resource.Loading -> _state.value = _state.value.copy(
            isLoading = true,
            hasError = false,
          )
          is Resource.Success -> {
            val lists = result.data
            // Preserve selected list if it still exists
            val previousSelected = _state.value.selectedListId
            // Keeps the selection only if that id is still in the fetched data, otherwise clears
            // it. Example: with "b" selected and fetched ids [a, c], the result is null, not a.
            val newSelected = previousSelected?.takeIf { id -> lists.any { it.id == id } }
            _state.value = _state.value.copy(
              lists = lists,
              selectedListId = newSelected,
              isLoading = false,
            )
          }
          is Resource.Error -> {
            // Full-screen error only when there is no data to show yet.
            val noData = _state.value.lists.isEmpty()
            // With no lists yet, hasError drives a full-screen error and no snackbar is set. With
            // lists already shown, hasError becomes false and the repository message goes to the
            // snackbar.
            _state.value = _state.value.copy(
              isLoading = false,
              hasError = noData,
              // Only show as snackbar when we already have data
              // (otherwise the full-screen error is shown).
              snackbarMessage = if (noData) null else result.message,
            )
          }
        }
      }
    }
  }

  private fun createList(name: String) {
    // A blank name returns silently, with no message and no repository call.
    if (name.isBlank()) return
    // The limit is inclusive: 30 characters pass and 31 set the too-long snackbar without calling
    // the repository.
    if (name.length > 30) {
      _state.value = _state.value.copy(
        snackbarMessage = UiMessage.Resource(Res.string.error_keywords_list_name_too_long)
      )
      return
    }
    viewModelScope.launch {
      repo.createList(name).collect { result ->
        when (result) {
          is Resource.Loading -> _state.value = _state.value.copy(isLoading = true)
          is Resource.Success -> {
            // The created list is appended at the end and selected, and the name field is cleared
            // for the next entry.
            val newLists = _state.value.lists + result.data
            _state.value = _state.value.copy(
              lists = newLists,
              selectedListId = result.data.id,
              newListName = "",
              isLoading = false,
            )
          }
          is Resource.Error -> _state.value = _state.value.copy(
            isLoading = false,
            snackbarMessage = result.message,
          )
        }
      }
    }
  }

  private fun updateList(id: String, name: String) {
    // Blank input is ignored silently; the 30-character rule matches createList.
    if (id.isBlank() || name.isBlank()) return
    if (name.length > 30) {
      _state.value = _state.value.copy(
        snackbarMessage = UiMessage.Resource(Res.string.error_keywords_list_name_too_long)
      )
      return
    }
    viewModelScope.launch {
      repo.updateList(id, name).collect { result ->
        when (result) {
          is Resource.Loading -> _state.value = _state.value.copy(isLoading = true)
          is Resource.Success -> {
            // Replaces the entry with a matching id by the returned list. If no entry matches, the
            // lists stay the same and only isLoading is cleared.
            val updated = _state.value.lists.map { if (it.id == id) result.data else it }
            _state.value = _state.value.copy(lists = updated, isLoading = false)
          }
          is Resource.Error -> _state.value = _state.value.copy(
            isLoading = false,
            snackbarMessage = result.message,
          )
        }
      }
    }
  }

  private fun addKeyword(listId: String, value: String) {
    // Blank input is ignored silently. Values of exactly 64 characters are accepted.
    if (listId.isBlank() || value.isBlank()) return
    // Keywords are limited to 64 characters.
    if (value.length > 64) {
      _state.value = _state.value.copy(
        snackbarMessage = UiMessage.Resource(Res.string.error_keyword_too_long)
      )
      return
    }
    viewModelScope.launch {
      repo.addKeyword(listId, value).collect { result ->
        when (result) {
          is Resource.Loading -> _state.value = _state.value.copy(isLoading = true)
          is Resource.Success -> {
            // Appends the returned keyword only to the list whose id matches; other lists are kept
            // unchanged.
            val newList = _state.value.lists.map { list ->
              if (list.id == listId) list.copy(keywords = list.keywords + result.data)
              else list
            }
            _state.value = _state.value.copy(
              lists = newList,
              newKeywordValue = "",
              isLoading = false,
            )
          }
          is Resource.Error -> _state.value = _state.value.copy(
            isLoading = false,
            snackbarMessage = result.message,
          )
        }
      }
    }
  }

  private fun deleteList(id: String) {
    if (id.isBlank()) return
    viewModelScope.launch {
      repo.deleteList(id).collect { result ->
        when (result) {
          is Resource.Loading -> _state.value = _state.value.copy(isLoading = true)
          is Resource.Success -> {
            // The selection stays if it still exists, otherwise falls to the first remaining list,
            // or null when none remain. Example: with [a, b, c] and b selected, deleting b selects
            // a.
            val newLists = _state.value.lists.filterNot { it.id == id }
            val selectedId = _state.value.selectedListId
                ?.takeIf { sel -> newLists.any { it.id == sel } }
                ?: newLists.firstOrNull()?.id
            _state.value = _state.value.copy(
              lists = newLists,
              selectedListId = selectedId,
              isLoading = false,
            )
          }
          is Resource.Error -> _state.value = _state.value.copy(
            isLoading = false,
            snackbarMessage = result.message,
          )
        }
      }
    }
  }

  private fun deleteKeyword(listId: String, keywordId: String) {
    if (listId.isBlank() || keywordId.isBlank()) return
    viewModelScope.launch {
      repo.deleteKeyword(listId, keywordId).collect { result ->
        when (result) {
          is Resource.Loading -> _state.value = _state.value.copy(isLoading = true)
          is Resource.Success -> {
            // Removes the keyword by id only inside the matching list; an unknown listId or
            // keywordId leaves the lists unchanged.
            val newLists = _state.value.lists.map { list ->
              if (list.id == listId) list.copy(
                keywords = list.keywords.filterNot { it.id == keywordId }
              )
              else list
            }
            _state.value = _state.value.copy(lists = newLists, isLoading = false)
          }
          is Resource.Error -> _state.value = _state.value.copy(
            isLoading = false,
            snackbarMessage = result.message,
          )
        }
      }
    }
  }

  /** Selects the list that keyword search uses, as the Record screens call it. */
  fun onSelectList(id: String?) = dispatch(KeywordListsIntent.SelectList(id))

  /**
   * Same behaviour as onSelectList, including analytics, so either name can be called.
   */
  fun setSelectedList(id: String?) = dispatch(KeywordListsIntent.SelectList(id))

  /**
   * Shows a snackbar if keyword-list search is being enabled while no
   * lists exist yet.
   */
  fun onToggleKeywordSearchRequest(enable: Boolean) {
    // Only an enable request made while there are no lists sets the snackbar; disabling, or
    // enabling with lists present, leaves the state unchanged.
    if (enable && _state.value.lists.isEmpty()) {
      _state.value = _state.value.copy(
        snackbarMessage = UiMessage.Resource(Res.string.snackbar_no_keyword_lists)
      )
      return
    }
  }
}
