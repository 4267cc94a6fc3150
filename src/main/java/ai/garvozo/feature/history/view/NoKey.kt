/*
 * Key function that returns null for every argument it receives.
 */
package ai.garvozo.feature.history.view

private object NoKey : (Any) -> Nothing? {
  override fun invoke(p1: Any): Nothing? = null
}
