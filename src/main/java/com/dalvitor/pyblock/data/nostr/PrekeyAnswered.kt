package com.dalvitor.pyblock.data.nostr

import kotlinx.coroutines.delay

// Wait until the next publish is due (at least one second), then publish the prekey.
internal suspend fun NostrClient.prekeyAnswered(next: DmFs.PublishState) {
    // nextAt and now() are in seconds; an overdue publish still waits 1000 ms.
    val wait = (next.nextAt - now()).coerceAtLeast(1) * 1000
    delay(wait)
    publishPrekey()
}
