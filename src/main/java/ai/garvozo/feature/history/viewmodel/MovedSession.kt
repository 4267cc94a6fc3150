/*
 * Records which summary was moved, with the destination workspace's id and name.
 */
package ai.garvozo.feature.history.viewmodel

data class MovedSession(
    val summaryId: String,
    val toWorkspaceId: String,
    val toWorkspaceName: String,
)
