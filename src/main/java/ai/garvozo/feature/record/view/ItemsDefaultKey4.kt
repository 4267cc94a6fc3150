package ai.garvozo.feature.record.view

/** Default content type for the keyword chip list: every item maps to `null`. */
object ItemsDefaultKey4 : (Any?) -> Nothing? {
  /**
   * Returning null puts every chip in one shared content type, so slots are reused freely.
   */
  override fun invoke(it: Any?): Nothing? = null
}
