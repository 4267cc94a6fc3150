package ai.garvozo.ui.components

/**
 * Paired calls: register when loading starts, unregister when it ends.
 */
interface LoadingHandler {
    fun registerLoading()
    fun unregisterLoading()
}
