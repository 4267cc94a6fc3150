package ai.garvozo.feature.history.viewmodel

/** Collects keyword matches from repository. */
internal suspend fun HistoryViewModel.loadKeywordMatches(id: String) {
    // Suspends until the repository flow completes; each emission replaces matches.
    repo.getMatches(id).collect(KeywordMatchesCollector(this@loadKeywordMatches))
}
