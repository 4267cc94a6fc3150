/*
 * Declares each drawable as a lazily built DrawableResource extension on Res.drawable, and lists
 * them all by name for the drawable map. Each resource pairs an id of the form "drawable:<name>"
 * with one item whose path is MD plus a file under drawable/. The collector function reads each
 * property, which forces its lazy creation, and stores the result under the bare name.
 */
package garvozo.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This root is the same one Res.readBytes and Res.getUri prepend, but item paths here already
 * include it, so they are full paths.
 */
private const val MD: String = "composeResources/garvozo.composeapp.generated.resources/"

/**
 * The lazy delegate builds the DrawableResource once and returns that same instance on every later
 * access.
 */
@ResourceContentHash(-1107038083)
internal val Res.drawable.app_icon: DrawableResource by lazy {
      // For example, app_icon resolves to
      // composeResources/garvozo.composeapp.generated.resources/drawable/app_icon.png, and it has
      // exactly one item.
      DrawableResource("drawable:app_icon", setOf(
        ResourceItem(setOf(), "${MD}drawable/app_icon.png", -1, -1),
      ))
    }

@ResourceContentHash(379089144)
internal val Res.drawable.compose_multiplatform: DrawableResource by lazy {
      // The file name uses a hyphen while the property and id use an underscore, so renaming one
      // does not rename the other.
      DrawableResource("drawable:compose_multiplatform", setOf(
        ResourceItem(setOf(), "${MD}drawable/compose-multiplatform.xml", -1, -1),
      ))
    }

@ResourceContentHash(-985009244)
internal val Res.drawable.ic_apple: DrawableResource by lazy {
      DrawableResource("drawable:ic_apple", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_apple.xml", -1, -1),
      ))
    }

@ResourceContentHash(1018318005)
internal val Res.drawable.ic_google: DrawableResource by lazy {
      DrawableResource("drawable:ic_google", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_google.xml", -1, -1),
      ))
    }

@ResourceContentHash(2135587286)
internal val Res.drawable.ic_microsoft: DrawableResource by lazy {
      DrawableResource("drawable:ic_microsoft", setOf(
        ResourceItem(setOf(), "${MD}drawable/ic_microsoft.xml", -1, -1),
      ))
    }

@ResourceContentHash(-1315832489)
internal val Res.drawable.menu_header_image: DrawableResource by lazy {
      DrawableResource("drawable:menu_header_image", setOf(
        ResourceItem(setOf(), "${MD}drawable/menu_header_image.png", -1, -1),
      ))
    }

@ResourceContentHash(1538886171)
internal val Res.drawable.onboarding_keyword_detection: DrawableResource by lazy {
      DrawableResource("drawable:onboarding_keyword_detection", setOf(
        ResourceItem(setOf(), "${MD}drawable/onboarding_keyword_detection.png", -1, -1),
      ))
    }

@ResourceContentHash(731113374)
internal val Res.drawable.onboarding_realtime_transcription: DrawableResource by lazy {
      DrawableResource("drawable:onboarding_realtime_transcription", setOf(
        ResourceItem(setOf(), "${MD}drawable/onboarding_realtime_transcription.png", -1, -1),
      ))
    }

@ResourceContentHash(1555171528)
internal val Res.drawable.onboarding_smart_summaries: DrawableResource by lazy {
      DrawableResource("drawable:onboarding_smart_summaries", setOf(
        ResourceItem(setOf(), "${MD}drawable/onboarding_smart_summaries.png", -1, -1),
      ))
    }

/**
 * Called from Res.allDrawableResources with the caller's map. Every name must stay unique, because
 * a repeated put replaces the earlier entry.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("app_icon", Res.drawable.app_icon)
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
  map.put("ic_apple", Res.drawable.ic_apple)
  map.put("ic_google", Res.drawable.ic_google)
  map.put("ic_microsoft", Res.drawable.ic_microsoft)
  map.put("menu_header_image", Res.drawable.menu_header_image)
  map.put("onboarding_keyword_detection", Res.drawable.onboarding_keyword_detection)
  map.put("onboarding_realtime_transcription", Res.drawable.onboarding_realtime_transcription)
  map.put("onboarding_smart_summaries", Res.drawable.onboarding_smart_summaries)
}
