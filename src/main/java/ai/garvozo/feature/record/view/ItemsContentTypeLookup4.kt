package ai.garvozo.feature.record.view

/** Per-item content-type lookup: applies the content-type selector to the item at the given index. */
class ItemsContentTypeLookup4(
  private val contentType: (Pair<String, Int>) -> Any?,
  private val items: List<Pair<String, Int>>,
) : (Int) -> Any? {
  /**
   * The index must be below items.size; a null result means the item has no distinct content type.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
