package ai.garvozo.feature.record.view

/** Per-item content-type lookup: applies the content-type selector to the item at the given index. */
class ItemsContentTypeLookup6<T>(
  private val contentType: (T) -> Any?,
  private val items: List<T>,
) : (Int) -> Any? {
  /**
   * The index must be below items.size; the selector may return null.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
