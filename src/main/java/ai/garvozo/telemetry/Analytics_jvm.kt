package ai.garvozo.telemetry

/**
 * Reads captureFn on each call, so a replacement takes effect for the next event.
 */
actual fun analyticsCapture(event: String, properties: Map<String, Any>) {
    AnalyticsHooks.captureFn(event, properties)
}

actual fun analyticsIdentify(distinctId: String, userProperties: Map<String, Any>) {
    PostHogService.identify(distinctId, userProperties)
}

actual fun analyticsRegister(superProperties: Map<String, Any>) {
    PostHogService.register(superProperties)
}

actual fun analyticsReset() {
    PostHogService.reset()
}

actual fun analyticsFlush() {
    PostHogService.flush()
}
