/*
 * A theme entry from the feed, and the newest-first order the list uses.
 */
package app.themes

data class ThemeItem(val title: String, val packageName: String, val thumb: String, val time: Long)

/** Newest `time` first. */
class ThemeItemComparator : Comparator<ThemeItem> {
    /**
     * The operands are swapped, so time 2 sorts before time 1.
     */
    override fun compare(a: ThemeItem, b: ThemeItem): Int = b.time.compareTo(a.time)
}
