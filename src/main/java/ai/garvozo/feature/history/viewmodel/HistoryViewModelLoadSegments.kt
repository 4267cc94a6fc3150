package ai.garvozo.feature.history.viewmodel

internal suspend fun HistoryViewModel.loadSegments(id: String) {
    // collect suspends until the repository flow ends; each emitted Resource replaces
    // transcriptSegments.
    repo.getTranscriptSegments(id).collect { res ->
        _state.value = _state.value.copy(transcriptSegments = res)
    }
}
