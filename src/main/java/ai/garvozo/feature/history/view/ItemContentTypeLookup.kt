/*
 * Maps a list index to the content type of the item there.
 */
package ai.garvozo.feature.history.view

private class ItemContentTypeLookup<T>(
  private val contentType: (T) -> Any,
  private val items: kotlin.collections.List<T>,
) : (Int) -> Any {
  override fun invoke(i: Int): Any = contentType(items[i])
}
