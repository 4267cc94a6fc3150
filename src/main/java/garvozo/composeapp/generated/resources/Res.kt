/*
 * Res groups resource kinds as nested objects and resolves relative paths by prepending one fixed
 * root before reading bytes or building a URI.
 */
package garvozo.composeapp.generated.resources

import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  public object drawable

  public object string

  public object array

  public object plurals

  public object font

  /**
   * readBytes suspends, so it must be called from a coroutine.
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/garvozo.composeapp.generated.resources/" + path)

  public fun getUri(path: String): String =
      getResourceUri("composeResources/garvozo.composeapp.generated.resources/" + path)
}
