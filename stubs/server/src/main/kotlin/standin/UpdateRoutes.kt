// Stand-in for the backend's update check. The version policy comes from the stand-in's settings
// (STAND_IN_MIN_VERSION, STAND_IN_RECOMMENDED_VERSION, STAND_IN_LATEST_VERSION; tests change them
// in the store), so a try can make a forced, a strongly recommended or a soft update. There are no
// installers here: the latest release's download link is a plain page of this server.
package standin

import io.ktor.server.request.host
import io.ktor.server.request.port
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.security.MessageDigest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

private fun downloadPage(version: String, os: String) =
    "Garvozo $version for ${os.ifBlank { "any system" }}: the stand-in server has no installers.\n"

fun Route.updateRoutes(store: Store) {
    get("/updates/check") {
        val version = call.request.queryParameters["version"].orEmpty()
        val os = call.request.queryParameters["os"].orEmpty()
        println("[stand-in] update check from $version on $os: minimum ${store.minSupportedVersion}, " +
            "recommended ${store.recommendedSinceVersion}, latest ${store.latestVersion}")
        call.respond(buildJsonObject {
            putJsonObject("policy") {
                put("minSupportedVersion", store.minSupportedVersion)
                store.recommendedSinceVersion?.let { put("stronglyRecommendedSinceVersion", it) }
            }
            store.latestVersion?.let { latest ->
                val sha = MessageDigest.getInstance("SHA-256").digest(downloadPage(latest, os).toByteArray())
                putJsonObject("latest") {
                    put("version", latest)
                    put("downloadUrl", "http://${call.request.host()}:${call.request.port()}/downloads/$latest?os=${java.net.URLEncoder.encode(os, Charsets.UTF_8)}")
                    put("sha256", sha.joinToString("") { "%02x".format(it) })
                }
            }
        })
    }

    get("/downloads/{version}") {
        call.respondText(downloadPage(call.parameters["version"].orEmpty(), call.request.queryParameters["os"].orEmpty()))
    }
}
