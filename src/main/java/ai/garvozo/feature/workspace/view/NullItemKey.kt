package ai.garvozo.feature.workspace.view

/**
 * Item function that yields null for any item.
 */
object NullItemKey : (@Suppress("UNUSED_PARAMETER") Any?) -> Nothing? {
    /**
     * Every item maps to null, whatever its type or value.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
