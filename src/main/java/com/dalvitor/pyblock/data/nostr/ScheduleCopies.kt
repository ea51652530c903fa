package com.dalvitor.pyblock.data.nostr

import kotlinx.coroutines.delay

// Sleep until the next self-copy is due (plus half a second), then flush them.
internal suspend fun NostrClient.scheduleCopies(next: Long) {
    // In seconds, e.g. next = now()+2 waits 2500 ms; overdue still waits 500 ms.
    val waitMs = maxOf(0L, next - now()) * 1000 + 500
    delay(waitMs)
    flushSelfCopies()
}
