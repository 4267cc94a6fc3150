/*
 * Runs a hardware benchmark while showing its progress, then hands the result to the caller
 * through onComplete. The benchmark runs inside a LaunchedEffect keyed on a retry counter, and
 * each stage it reports replaces the status text shown under a spinner. If the run throws, the
 * screen swaps to a retry view. Pressing retry bumps the counter, which restarts the effect from a
 * clean state.
 */
package ai.garvozo.feature.onboarding.view

import ai.garvozo.feature.onboarding.service.BenchmarkResult
import ai.garvozo.feature.onboarding.service.BenchmarkService
import ai.garvozo.ui.components.ErrorRetryView
import ai.garvozo.ui.theme.Dimens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.calibration_done
import garvozo.composeapp.generated.resources.calibration_title
import org.jetbrains.compose.resources.stringResource

@Composable
fun HardwareCalibrationScreen(
    modifier: Modifier = Modifier,
    benchmarkService: BenchmarkService,
    onComplete: (BenchmarkResult) -> Unit
) {
    val calibrationTitleStr = stringResource(Res.string.calibration_title)
    val calibrationDoneStr = stringResource(Res.string.calibration_done)

    // Starts as the title string; the stage callback and the done step overwrite it, and
    // recomposition shows each new value.
    var statusText by remember { mutableStateOf(calibrationTitleStr) }
    var hasError by remember { mutableStateOf(false) }
    // Only changes of this value matter: going from 0 to 1, for example, changes the effect key,
    // so Compose cancels any running effect and starts a new benchmark.
    var retryTrigger by remember { mutableStateOf(0) }

    // Restarts the benchmark whenever a retry is requested
    LaunchedEffect(retryTrigger) {
        // Clearing the flag first takes the UI out of the retry view and back to the progress
        // column on a retry.
        hasError = false
        statusText = calibrationTitleStr
        try {
            val result = benchmarkService.runBenchmark { stage ->
                statusText = stage
            }
            // This runs only if runBenchmark returned without throwing.
            statusText = calibrationDoneStr
            // The half-second pause keeps the done text visible before onComplete is called.
            delay(500)
            onComplete(result)
        } catch (e: Exception) {
            e.printStackTrace()
            // The error detail is printed only; the UI shows just the generic retry view.
            hasError = true
        }
    }

    if (hasError) {
        ErrorRetryView(onRetry = { retryTrigger++ }, modifier = modifier)
    } else {
        Column(
            modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The heading stays fixed while the second Text below shows the changing status.
            Text(
                text = stringResource(Res.string.calibration_title),
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.onSurface
            )
            Spacer(modifier = Modifier.height(Dimens.spacing_xl))
            CircularProgressIndicator()
            Spacer(modifier = Modifier.height(Dimens.spacing_l))
            Text(
                text = statusText,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface
            )
        }
    }
}
