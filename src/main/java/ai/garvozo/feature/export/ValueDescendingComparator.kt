package ai.garvozo.feature.export

import kotlin.comparisons.compareValues

/**
 * Comparator that sorts map entries by their `Float` value, descending.
 */
internal class ValueDescendingComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Arguments are swapped so larger values sort first. Anything that is not a Float-valued
        // entry throws ClassCastException.
        val bValue = (b as Map.Entry<*, *>).value as Float
        val aValue = (a as Map.Entry<*, *>).value as Float
        return compareValues(bValue, aValue)
    }
}
