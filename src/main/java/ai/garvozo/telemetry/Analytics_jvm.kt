/*
 * Top-level telemetry calls: capture goes through the reassignable AnalyticsHooks.captureFn, while
 * identify, register, reset and flush call PostHogService directly.
 */
package ai.garvozo.telemetry

/**
 * Properties default to an empty map, so an event can be sent by name alone.
 */
fun analyticsCapture(event: String, properties: Map<String, Any?> = emptyMap()) {
    AnalyticsHooks.captureFn(event, properties)
}

fun analyticsIdentify(distinctId: String, userProperties: Map<String, Any?> = emptyMap()) {
    PostHogService.identify(distinctId, userProperties)
}

fun analyticsRegister(superProperties: Map<String, Any?>) {
    PostHogService.register(superProperties)
}

fun analyticsReset() {
    PostHogService.reset()
}

fun analyticsFlush() {
    PostHogService.flush()
}
