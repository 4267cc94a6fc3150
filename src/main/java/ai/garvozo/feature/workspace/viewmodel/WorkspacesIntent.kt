package ai.garvozo.feature.workspace.viewmodel

/** User intents for the workspaces screen. */
internal sealed class WorkspacesIntent {

    /** Fetch the workspace list. */
    data object Load : WorkspacesIntent()

    /** Create a workspace with [name] and an optional palette [color]. */
    data class Create(val name: String, val color: String?) : WorkspacesIntent()

    /** Rename workspace [id] to [name]. */
    data class Rename(val id: String, val name: String) : WorkspacesIntent()

    /** Set workspace [id]'s palette [color] (null clears it). */
    data class UpdateColor(val id: String, val color: String?) : WorkspacesIntent()

    /** Make workspace [id] the active one. */
    data class SetActive(val id: String) : WorkspacesIntent()

    /** Ask for delete confirmation of workspace [id]. */
    data class BeginDelete(val id: String) : WorkspacesIntent()

    /** Close the pending-delete confirmation without deleting. */
    data object CancelDelete : WorkspacesIntent()

    /** Confirm delete; [moveTo] is the optional target workspace for the deleted one's records. */
    data class ConfirmDelete(val moveTo: String?) : WorkspacesIntent()

    /** Drop the snackbar message after it has been shown. */
    data object ClearSnackbar : WorkspacesIntent()
}
