/*
 * Holds the replaceable capture function used by analyticsCapture, defaulting to
 * PostHogService.capture.
 */
package ai.garvozo.telemetry

object AnalyticsHooks {
    var captureFn: (String, Map<String, Any?>) -> Unit = { event, properties ->
        PostHogService.capture(event, properties)
    }
}
