/*
 * Waits delayMs, then clears reconnectJob and reopens sockets; cancellation skips both.
 */
package com.dalvitor.pyblock.data.nostr

import kotlinx.coroutines.delay

internal suspend fun NostrClient.scheduleReconnect(delayMs: Long) {
    delay(delayMs)
    reconnectJob = null
    openSockets()
}
