package com.dalvitor.pyblock.data.nostr

/**
 * Shared Nostr rooms, pinned to canonical 64-hex channel ids.
 */
object RoomConfig {
    // Canonical community + lounge channels; these are the historic rooms.
    val community: String = HISTORIC_COMMUNITY
    /**
     * Reading the consts declared below is fine because const values are inlined at compile time.
     */
    val lounge: String = HISTORIC_LOUNGE

    /** The historic rooms. */
    const val HISTORIC_COMMUNITY = "14934fd5ad4c0da45a4f903fee1ca5a57448d685dd7fe8ad1699609e04a0074a"
    const val HISTORIC_LOUNGE = "a054a2c57f0f49a9aa1ac12ea82ba5c4638881da3b7368a28fdbfefeb88beeb5"

    /** True iff [s] looks like a 64-char lowercase-hex channel id. */
    fun isChannelId(s: String?): Boolean =
        s != null && s.length == 64 && s.all { it in '0'..'9' || it in 'a'..'f' }
}
