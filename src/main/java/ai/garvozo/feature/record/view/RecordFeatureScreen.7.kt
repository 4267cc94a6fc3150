/*
 * Draws the keyword-list picker and reads or writes the record screen's dialog and dropdown flags,
 * all held in State and MutableState objects that the caller creates and passes in. The getters
 * and setters only forward to `.value`, so the caller owns every flag. The keyword-list picker
 * reads `lists` and `selectedListId` from the keyword-lists state and draws one tappable row per
 * list. Tapping a row sends a SelectList intent to the view model and then clears the dialog flag;
 * the Close button clears the same flag without changing the selection.
 */
package ai.garvozo.feature.record.view

import ai.garvozo.feature.keywords.data.KeywordListDto
import ai.garvozo.feature.keywords.viewmodel.KeywordListsIntent
import ai.garvozo.feature.keywords.viewmodel.KeywordListsState
import ai.garvozo.feature.keywords.viewmodel.KeywordListsViewModel
import ai.garvozo.feature.record.viewmodel.AudioSource
import ai.garvozo.feature.record.viewmodel.RecordState
import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// This file is one part of a larger set of top-level functions for the record screen.
// This part holds the state accessors for the screen and the keyword-list dialog pieces.

// ── State getters ────────────────────────────────────────────────────────────

private fun getRecordState(rState: State<RecordState>) = rState.value

/**
 * Reading `.value` while composing subscribes the calling composable, so it recomposes when the
 * view model publishes a new state.
 */
private fun getKeywordListsState(kState: State<KeywordListsState>) = kState.value

// Audio dialog state
private fun getShowAudioWarning(s: MutableState<Boolean>) = s.value
/**
 * Each setter writes straight into the caller's holder; these functions keep no copy, so any
 * reader of that holder sees the change on its next recomposition.
 */
private fun setShowAudioWarning(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun getPendingAudioSource(s: MutableState<AudioSource>) = s.value
private fun setPendingAudioSource(s: MutableState<AudioSource>, v: AudioSource) { s.value = v }

private fun getDialogCheckboxState(s: MutableState<Boolean>) = s.value
private fun setDialogCheckboxState(s: MutableState<Boolean>, v: Boolean) { s.value = v }

// Consent dialog state
private fun getShowConsentDialog(s: MutableState<Boolean>) = s.value
private fun setShowConsentDialog(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun getPendingStartKeywords(s: MutableState<List<String>>) = s.value
private fun setPendingStartKeywords(s: MutableState<List<String>>, v: List<String>) { s.value = v }

private fun getConsentCheckboxState(s: MutableState<Boolean>) = s.value
private fun setConsentCheckboxState(s: MutableState<Boolean>, v: Boolean) { s.value = v }

// macOS DND state
private fun getShowMacDndWarning(s: MutableState<Boolean>) = s.value
private fun setShowMacDndWarning(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/**
 * Unlike the other flags this one is nullable, so it has three values (true, false and null); the
 * getter and setter pass null through unchanged.
 */
private fun getPendingKeywordSearch(s: MutableState<Boolean?>) = s.value
private fun setPendingKeywordSearch(s: MutableState<Boolean?>, v: Boolean?) { s.value = v }

private fun getDndDialogCheckboxState(s: MutableState<Boolean>) = s.value
private fun setDndDialogCheckboxState(s: MutableState<Boolean>, v: Boolean) { s.value = v }

// Audio source dropdown state
private fun getIsAudioSourceExpanded(s: MutableState<Boolean>) = s.value
private fun setIsAudioSourceExpanded(s: MutableState<Boolean>, v: Boolean) { s.value = v }

// Keyword list dialog state
private fun getShowKeywordListDialog(s: MutableState<Boolean>) = s.value
private fun setShowKeywordListDialog(s: MutableState<Boolean>, v: Boolean) { s.value = v }

@Composable
private fun keywordListDialogCloseButton(showKeywordListDialog: MutableState<Boolean>) {
    // With no keys, `remember` keeps the lambda from the first composition and hands the same
    // instance to TextButton on every recomposition.
    val onClose = remember { { setShowKeywordListDialog(showKeywordListDialog, false) } }
    TextButton(
        onClick = onClose,
        content = { Text("Close") },
    )
}

// A row of the keyword-list dialog, drawn like the Record screen's own dialog rows: the radio
// shows the selection and takes no tap, so the caller's clickable is the only target.
@Composable
private fun keywordListItemContent(list: KeywordListDto, isSelected: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = isSelected, onClick = null)
        Spacer(Modifier.width(Dimens.spacing_s))
        Text(text = list.name)
    }
}

@Composable
private fun keywordListsColumn(
    kState: State<KeywordListsState>,
    keywordsVm: KeywordListsViewModel,
    showKeywordListDialog: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.spacing_xs)) {
        // An empty `lists` gives a column with no rows, and the dialog shows only whatever the
        // caller places around it.
        getKeywordListsState(kState).lists.forEach { list ->
            val isSelected = list.id == getKeywordListsState(kState).selectedListId
            // Keyed on the view model and the list DTO, so a new click lambda is built only when
            // either key changes by equality.
            val onClick = remember(keywordsVm, list) {
                {
                    // The selection intent goes out before the dialog flag is cleared, so the
                    // choice is sent even though the rows leave the screen.
                    keywordsVm.dispatch(KeywordListsIntent.SelectList(list.id))
                    setShowKeywordListDialog(showKeywordListDialog, false)
                }
            }
            // Only the selected row is tinted: with lists "a" and "b" and `selectedListId` set to
            // "b", the second row gets `primaryContainer` and the first stays transparent.
            Surface(
                modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
                shape = MaterialTheme.shapes.medium,
                color = if (isSelected) MaterialTheme.colorScheme.primaryContainer
                else Color.Transparent,
                content = { keywordListItemContent(list, isSelected = isSelected) },
            )
        }
    }
}
