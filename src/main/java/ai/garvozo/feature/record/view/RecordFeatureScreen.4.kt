/*
 * Renders the keyword-search toggle inside a record feature column and, while it is on, shows the
 * chosen keyword list with its keyword count as the detail text. Turning it on loads the keyword
 * lists and passes the selected list id to the record view model. On macOS, enabling is instead
 * held back by setting two caller-owned flags, a pending flag and a warning flag.
 */
package ai.garvozo.feature.record.view

import ai.garvozo.feature.keywords.viewmodel.KeywordListsState
import ai.garvozo.feature.keywords.viewmodel.KeywordListsViewModel
import ai.garvozo.feature.record.viewmodel.RecordState
import ai.garvozo.feature.record.viewmodel.RecordViewModel
import ai.garvozo.ui.components.FeatureChildToggle
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.runtime.Composable
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.label_keyword_search
import org.jetbrains.compose.resources.stringResource

@Composable
private fun ColumnScope.KeywordSearchFeature(
    isCloudMode: Boolean,
    rState: RecordState,
    isMac: Boolean,
    kState: KeywordListsState,
    keywordsVm: KeywordListsViewModel,
    vm: RecordViewModel,
    showKeywordListDialog: Boolean,
    onShowKeywordListDialogChange: (Boolean) -> Unit,
    showMacDndWarning: Boolean,
    onShowMacDndWarningChange: (Boolean) -> Unit,
    pendingKeywordSearch: Boolean,
    onPendingKeywordSearchChange: (Boolean) -> Unit,
) {
    // Falls back to the first list when the selected id matches none, so the detail is present
    // whenever any list exists; with no lists the count is 0 and the detail is null.
    val selList = kState.lists.find { it.id == kState.selectedListId } ?: kState.lists.firstOrNull()
    val selCount = selList?.keywords?.size ?: 0
    // For example, a list named Work with 3 keywords gives "Work (3)".
    val selDetail = if (selList != null) "${selList.name} ($selCount)" else null
    FeatureChildToggle(
        icon = Icons.Default.VpnKey,
        label = stringResource(Res.string.label_keyword_search),
        checked = rState.keywordSearchEnabled,
        onToggle = {
            val enable = !rState.keywordSearchEnabled
            if (enable && isMac) {
                // On macOS the Do Not Disturb warning is shown first; the toggle is applied once it is confirmed
                onPendingKeywordSearchChange(true)
                onShowMacDndWarningChange(true)
            } else {
                if (enable) keywordsVm.loadLists()
                // Disabling always comes here, on macOS too, without the warning; the selected id
                // is passed even when it is null.
                vm.setKeywordSearchEnabled(enable, kState.selectedListId)
            }
        },
        locked = rState.realtimeEnabled && isCloudMode,
        detail = if (rState.keywordSearchEnabled) selDetail else null,
        onDetailClick = if (rState.keywordSearchEnabled) {
            { onShowKeywordListDialogChange(true) }
        } else {
            null
        },
    )
}
