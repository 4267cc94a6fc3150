package ai.garvozo.feature.history.view

/** Contribution of one speaker to a topic. */
data class TopicContributor(
    val speakerId: Int,
    val name: String,
    val contribution: String
)
