package ai.garvozo.feature.record.view

/** Per-item key lookup: applies the key selector to the item at the given index. */
class ItemsKeyLookup4(
  private val key: (Pair<String, Int>) -> Any,
  private val items: List<Pair<String, Int>>,
) : (Int) -> Any {
  /**
   * The index must be below items.size, or the list lookup throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
