/*
 * Turns ISO-8601 instants and millisecond durations into display text in the system time zone,
 * falling back to the raw input or to null when parsing fails.
 */
package ai.garvozo.feature.history.view

internal fun formatDateTime(iso: String): String {
    return try {
        val instant = java.time.Instant.parse(iso)
        val ldt = java.time.LocalDateTime.ofInstant(instant, java.time.ZoneId.systemDefault())
        ldt.format(java.time.format.DateTimeFormatter.ofLocalizedDateTime(java.time.format.FormatStyle.SHORT))
    } catch (_: Exception) { iso }
}

internal fun formatSessionDuration(ms: Long): String {
    // Integer division drops leftover milliseconds; for example, 3_725_999 ms gives 3725 s, shown
    // as 01:02:05.
    val s = ms / 1000
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return "%02d:%02d:%02d".format(h, m, sec)
}

internal fun formatWallClockTime(iso: String?): String? {
    if (iso.isNullOrBlank()) return null
    return try {
        java.time.Instant.parse(iso)
            .atZone(java.time.ZoneId.systemDefault())
            .toLocalTime()
            .format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
    } catch (_: Throwable) {
        null
    }
}
