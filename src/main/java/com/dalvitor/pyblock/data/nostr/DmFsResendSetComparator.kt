/*
 * Orders pairs by their Long second element, ascending; other shapes fail the cast.
 */
package com.dalvitor.pyblock.data.nostr

class DmFsResendSetComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as Pair<*, *>).second as Long, (b as Pair<*, *>).second as Long)
}
