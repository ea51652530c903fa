/*
 * Orders map entries by ascending Long value; other value types fail the cast.
 */
package com.dalvitor.pyblock.data.nostr

class DmFsRememberInComparator<T> : Comparator<Any?> {
        override fun compare(a: Any?, b: Any?): Int = compareValues((a as Map.Entry<*, *>).value as Long, (b as Map.Entry<*, *>).value as Long)
    }
