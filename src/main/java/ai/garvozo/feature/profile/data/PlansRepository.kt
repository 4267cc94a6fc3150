/*
 * Loads the plan catalog from the server's plans endpoint and keeps the first successful result in
 * memory. fetchPlans answers from that cache without locking; on a miss, refresh serializes loads
 * behind a mutex, and any failure returns Result.failure with the cache still empty.
 */
package ai.garvozo.feature.profile.data

import ai.garvozo.auth.PlanCatalogDto
import ai.garvozo.net.ApiEndpoints
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PlansRepository(
    private val httpClient: HttpClient,
) {
    private val baseUrl: String = ApiEndpoints.http
    private val mutex = Mutex()

    @Volatile
    private var cached: PlanCatalogDto? = null

    suspend fun fetchPlans(): Result<PlanCatalogDto> {
        cached?.let { return Result.success(it) }
        return refresh()
    }

    suspend fun refresh(): Result<PlanCatalogDto> = mutex.withLock {
        // Another caller may have loaded the catalog while this one waited for the lock.
        cached?.let { return@withLock Result.success(it) }
        try {
            val response = httpClient.get("$baseUrl/plans")
            // A non-2xx status such as 404 throws, so the catch reports it as a failure.
            if (response.status.value !in 200..299) {
                error("Server returned ${response.status.value}")
            }
            val body = response.body<PlanCatalogDto>()
            cached = body
            Result.success(body)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
