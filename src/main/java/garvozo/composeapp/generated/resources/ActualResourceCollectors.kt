/*
 * Builds name-keyed maps of each resource kind for Res on first access. Each map is filled by
 * collector functions that put entries into a shared mutable map, and is then returned as a
 * read-only Map. Only strings and drawables have collectors here, so the array, plural and font
 * maps stay empty.
 */
package garvozo.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

public val Res.allStringResources: Map<String, StringResource> by
    lazy {
        val map = mutableMapOf<String, StringResource>()
        // Collectors run in this order into one map, so a key put twice keeps the value from the
        // later call.
        _collectCommonMainString0Resources(map)
        _collectCommonMainString1Resources(map)
        _collectCommonMainString2Resources(map)
        _collectCommonMainString3Resources(map)
        _collectCommonMainString4Resources(map)
        _collectCommonMainString5Resources(map)
        _collectCommonMainString6Resources(map)
        _collectCommonMainString7Resources(map)
        map
    }

public val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
  val map = mutableMapOf<String, StringArrayResource>()
  map
}

public val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
  val map = mutableMapOf<String, PluralStringResource>()
  map
}

public val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
  val map = mutableMapOf<String, DrawableResource>()
  // Keys are bare names such as "app_icon", without the "drawable:" prefix that the resource id
  // carries.
  _collectCommonMainDrawable0Resources(map)
  map
}

public val Res.allFontResources: Map<String, FontResource> by lazy {
  val map = mutableMapOf<String, FontResource>()
  map
}
