package ai.garvozo.feature.workspace.view

/**
 * Keyer by index: looks up the item at the given index and defers to
 * the provided `key` function.
 */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
