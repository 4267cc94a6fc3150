package ai.garvozo.feature.history.view

import ai.garvozo.feature.history.data.SummaryDto
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * Highlight + auto-scroll du nouvel item en tête de liste.
 *
 * Compare l'id en position 0 avec le set "déjà vus". Si cet id n'est
 * pas dans le set ET qu'on a déjà un set non-vide (= ce n'est pas le premier
 * fetch) → declenche :
 *  - le flash de la carte (flashId)
 *  - scrollToTop si user déjà en haut (index <=1) ; sinon affiche le pill
 * Puis remplace le set par les ids actuels.
 */
internal suspend fun highlightNewestItem(
    items: kotlin.collections.List<SummaryDto>,
    listState: LazyListState,
    knownIds: MutableState<kotlin.collections.Set<String>>,
    flashId: MutableState<String?>,
    showNewPill: MutableState<Boolean>,
) {
    val newFirstId = items.firstOrNull()?.id
    // An empty known set marks the first fetch, so the initial list never flashes or scrolls. Only
    // a new id at position 0 triggers.
    if (newFirstId != null && knownIds.value.isNotEmpty() && newFirstId !in knownIds.value) {
        flashId.value = newFirstId
        // Index 0 or 1 counts as at the top. Further down, the pill is shown instead of moving the
        // list.
        val isAtTop = listState.firstVisibleItemIndex <= 1
        if (isAtTop) {
            listState.animateScrollToItem(0)
        } else {
            showNewPill.value = true
        }
    }
    // This runs on every call, so an unchanged head id never re-triggers. An empty list empties
    // the set, so the next fetch counts as the first.
    knownIds.value = items.map { it.id }.toSet()
}
