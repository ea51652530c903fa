package com.dalvitor.pyblock.data.nostr

import android.content.Intent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Bridge between code that needs an external signer Activity and the UI host that can
 * actually start it.
 *
 * Usage:
 *  - The UI host increments [hosts] while it is able to launch activities and decrements it
 *    when it no longer is.
 *  - A caller uses [launch] when it needs user interaction; it returns null right away when no
 *    host is registered.
 *  - The host observes the request via [pending], starts its Intent and hands the result back
 *    via [answer].
 */
object AmberBridge {
    class Request(val intent: Intent, val answer: CompletableDeferred<Intent?>)

    @Volatile
    var hosts: Int = 0

    private val _pending = MutableStateFlow<Request?>(null)
    val pending: StateFlow<Request?> = _pending.asStateFlow()

    suspend fun launch(intent: Intent, timeoutMs: Long = 180_000L): Intent? {
        // With no host registered nobody would ever answer, so return null at once and let the
        // caller fall back instead of waiting for the timeout.
        if (hosts <= 0) return null
        val req = Request(intent, CompletableDeferred())
        // Only one request is pending at a time: wait until the slot is free.
        while (!_pending.compareAndSet(null, req)) delay(150L)
        return try {
            withTimeoutOrNull(timeoutMs) { req.answer.await() }
        } finally {
            // This runs on answer, timeout and cancellation alike. The slot is cleared only if it
            // still holds this request, because answer may already have freed it and a newer
            // request taken it.
            if (_pending.value === req) _pending.value = null
        }
    }

    fun answer(req: Request, data: Intent?) {
        // complete has no effect on an already completed deferred, so only the first answer is
        // delivered.
        req.answer.complete(data)
        if (_pending.value === req) _pending.value = null
    }
}
