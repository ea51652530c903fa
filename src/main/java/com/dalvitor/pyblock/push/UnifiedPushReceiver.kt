/*
 * Handles UnifiedPush callbacks for this app. A new endpoint URL is handed to PushRepo on an IO
 * coroutine, so the callback does not wait for it. An incoming message is decoded as UTF-8 and
 * first offered to ChatNotifier; if that returns false or throws, PushNotifier shows the raw bytes
 * instead. Registration failures and unregistration are ignored.
 */
package com.dalvitor.pyblock.push

import android.content.Context
import com.dalvitor.pyblock.data.net.PushRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.MessagingReceiver
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

class UnifiedPushReceiver : MessagingReceiver() {

    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onNewEndpoint(context: Context, endpoint: PushEndpoint, instance: String) {
        // (Re-)register the endpoint whenever it changes.
        val ctx = context.applicationContext
        // The launch is not awaited, so onNewEndpoint returns before the endpoint registration has
        // finished.
        scope.launch { PushRepo.registerEndpoint(ctx, endpoint.url) }
    }

    override fun onMessage(context: Context, message: PushMessage, instance: String) {
        // Only the typed handler gets the decoded text; the fallback gets the original byte array.
        val text = String(message.content, Charsets.UTF_8)
        // Prefer the typed chat push handler; a failure counts as not handled.
        val handledTyped = runCatching { ChatNotifier.handlePush(context, text) }.getOrDefault(false)
        if (handledTyped) return
        // Fallback: show the raw push content.
        PushNotifier.show(context, message.content)
    }

    override fun onRegistrationFailed(context: Context, reason: FailedReason, instance: String) {
        // No-op.
    }

    override fun onUnregistered(context: Context, instance: String) {
        // No-op.
    }
}
