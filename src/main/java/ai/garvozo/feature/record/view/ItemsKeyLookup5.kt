package ai.garvozo.feature.record.view

/** Per-item key lookup: applies the key selector to the item at the given index. */
class ItemsKeyLookup5<T>(
  private val key: (T) -> Any,
  private val items: List<T>,
) : (Int) -> Any {
  /**
   * The index must be below items.size, or the list lookup throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
