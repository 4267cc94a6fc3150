package ai.garvozo.feature.record.view

/** Default content type for this list: every item maps to `null`. */
object ItemsDefaultKey6 : (Any?) -> Nothing? {
  /**
   * Returning null gives every item the same content type.
   */
  override fun invoke(it: Any?): Nothing? = null
}
