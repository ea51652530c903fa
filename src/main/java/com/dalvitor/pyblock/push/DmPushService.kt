package com.dalvitor.pyblock.push

/**
 * Whether the app is in front, so chat pushes stay silent while the user sees the chat. The
 * activity-scoped [com.dalvitor.pyblock.data.nostr.NostrClient] sets it as it connects (ON_START)
 * and disconnects (ON_STOP).
 */
object DmPushService {
    @Volatile var appVisible: Boolean = false
}
