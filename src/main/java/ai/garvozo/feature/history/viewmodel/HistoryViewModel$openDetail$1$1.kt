package ai.garvozo.feature.history.viewmodel

/** Collects session detail from repository. */
internal suspend fun HistoryViewModel.loadSummaryDetail(id: String) {
    // Suspends until the repository flow completes; each emission replaces detail.
    repo.getSummary(id).collect(DetailCollector(this@loadSummaryDetail))
}
