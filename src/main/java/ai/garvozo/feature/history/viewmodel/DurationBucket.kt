package ai.garvozo.feature.history.viewmodel

/** Duration ranges in minutes. All ranges are inclusive of [minMinutes] and
 *  exclusive of [maxMinutesExclusive] (except LONG, which is open-ended). */
enum class DurationBucket(val minMinutes: Int, val maxMinutesExclusive: Int?) {
    /**
     * Each minimum equals the previous exclusive maximum, so buckets neither overlap nor leave
     * gaps.
     */
    SHORT(0, 15),
    MEDIUM(15, 60),
    LONG(60, null);
}
