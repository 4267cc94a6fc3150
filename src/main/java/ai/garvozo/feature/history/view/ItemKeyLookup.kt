/*
 * Maps a list index to the key computed for that item.
 */
package ai.garvozo.feature.history.view

internal class ItemKeyLookup<T>(
  private val key: (T) -> Any,
  private val items: kotlin.collections.List<T>,
) : (Int) -> Any {
  override fun invoke(i: Int): Any = key(items[i])
}
