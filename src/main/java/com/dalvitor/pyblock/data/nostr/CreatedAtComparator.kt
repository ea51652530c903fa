package com.dalvitor.pyblock.data.nostr

/** Orders a party's chat by the embedded created_at. */
class CreatedAtComparator : Comparator<DMMessage> {
    /**
     * Equal timestamps compare as 0, so a stable sort keeps their existing order.
     */
    override fun compare(a: DMMessage, b: DMMessage) = compareValues(a.createdAt, b.createdAt)
}
