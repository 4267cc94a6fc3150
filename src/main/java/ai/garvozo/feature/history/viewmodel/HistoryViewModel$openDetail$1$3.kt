package ai.garvozo.feature.history.viewmodel

/** Collects partial summaries timeline from repository. */
internal suspend fun HistoryViewModel.loadTimeline(id: String) {
    // Suspends until the repository flow completes; each emission replaces timeline.
    repo.getTimeline(id).collect(TimelineCollector(this@loadTimeline))
}
