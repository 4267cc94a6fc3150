/*
 * Maps each state of a Resource to one view: Loading centres a spinner over the whole space, Error
 * shows the message with a retry button wired to the caller's onRetry, and Success hands the
 * loaded data to the caller's content lambda.
 */
package ai.garvozo.feature.history.view

import ai.garvozo.feature.data.Resource
import ai.garvozo.ui.asString
import ai.garvozo.ui.components.ErrorRetryView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** A spinner while [res] loads, its error with a retry, or [content] with its data. */
@Composable
internal fun <T> ResourceContent(res: Resource<T>, onRetry: () -> Unit, content: @Composable (T) -> Unit) {
    when (res) {
        is Resource.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        is Resource.Error -> ErrorRetryView(onRetry = onRetry, title = res.message.asString(), description = "")
        is Resource.Success -> content(res.data)
    }
}
