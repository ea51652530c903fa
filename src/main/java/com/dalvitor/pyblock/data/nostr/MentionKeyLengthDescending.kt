/*
 * Orders map entries by the length of their String keys, longest first; non-String keys throw
 * ClassCastException.
 */
package com.dalvitor.pyblock.data.nostr

import kotlin.comparisons.compareValues

class MentionKeyLengthDescending : java.util.Comparator<Map.Entry<Any?, Any?>> {
    override fun compare(o: Map.Entry<Any?, Any?>, o2: Map.Entry<Any?, Any?>): Int =
        compareValues((o2.key as String).length, (o.key as String).length)
}
