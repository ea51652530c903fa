/*
 * Orders DmFs.PendingRumor items by ascending at; any other type fails the cast.
 */
package com.dalvitor.pyblock.data.nostr

class DmFsPendingInboxInComparator<T> : Comparator<Any?> {
        override fun compare(a: Any?, b: Any?): Int = compareValues((a as DmFs.PendingRumor).at, (b as DmFs.PendingRumor).at)
    }
