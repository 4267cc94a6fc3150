/*
 * Forwards breadcrumbs to SentryService at INFO level; they are ignored until init succeeds.
 */
package ai.garvozo.telemetry

fun telemetryBreadcrumb(category: String, message: String, data: Map<String, Any?> = emptyMap()) {
    SentryService.breadcrumb(category, message, data)
}
