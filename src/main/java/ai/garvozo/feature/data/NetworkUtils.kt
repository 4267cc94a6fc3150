/*
 * Runs a Ktor request block and turns its response or thrown exception into a Resource. A 2xx
 * status decodes the body as T, 401 maps to Auth, 402 to QuotaExceeded and any other status to a
 * Server error. Non-cancellation exceptions are sorted by isNetworkError into Network errors or
 * generic Server errors.
 */
package ai.garvozo.feature.data

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

import java.net.ConnectException

import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.error_auth_expired
import garvozo.composeapp.generated.resources.error_generic
import garvozo.composeapp.generated.resources.error_server_unavailable
import kotlin.coroutines.cancellation.CancellationException

internal suspend inline fun <reified T> safeApiCall(
    block: () -> HttpResponse
): Resource<T> = try {
    val response = block()
    when {
        response.status.isSuccess() -> {
            // When T is Unit the body is never read, so calls with no response payload still
            // succeed.
            val body = if (T::class == Unit::class) Unit as T else response.body<T>()
            Resource.Success(body)
        }
        response.status == HttpStatusCode.Unauthorized -> {
            Resource.Error(
                message = UiMessage.Resource(Res.string.error_auth_expired),
                kind = ErrorKind.Auth
            )
        }
        response.status == HttpStatusCode.PaymentRequired -> {
            // 402 — el usuario alcanzó su cuota.
            val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
            Resource.Error(
                message = errorBody?.let { UiMessage.Dynamic(it.error) }
                    ?: UiMessage.Resource(Res.string.error_generic),
                kind = ErrorKind.QuotaExceeded
            )
        }
        else -> {
            // runCatching lets a body that is not the expected error JSON fall back to the generic
            // string resource.
            val errorBody = runCatching { response.body<InternalErrorResponse>() }.getOrNull()
            // kind is omitted here, so it takes Resource.Error's default, Server.
            Resource.Error(
                message = errorBody?.let { UiMessage.Dynamic(it.error) }
                    ?: UiMessage.Resource(Res.string.error_generic)
            )
        }
    }
} catch (e: Throwable) {
    // Rethrowing keeps coroutine cancellation propagating instead of being reported as an error.
    if (e is CancellationException) throw e
    if (isNetworkError(e)) {
        Resource.Error(
            message = UiMessage.Resource(Res.string.error_server_unavailable),
            kind = ErrorKind.Network
        )
    } else {
        e.printStackTrace()
        Resource.Error(message = UiMessage.Resource(Res.string.error_generic))
    }
}

/**
 * Detecta errores de red que implican que el servidor no es alcanzable —
 * ECONNREFUSED, timeout de conexión o fallo de resolución DNS.
 */
fun isNetworkError(t: Throwable): Boolean {
    // Class names are compared as strings; a null simpleName becomes "", which matches neither
    // name.
    val name = t::class.simpleName ?: ""
    // Recursion walks the cause chain, so a wrapper whose cause is a ConnectException also returns
    // true.
    return t is ConnectException ||
        name == "ConnectTimeoutException" ||
        name == "UnresolvedAddressException" ||
        (t.cause != null && isNetworkError(t.cause!!))
}
