package com.dalvitor.pyblock.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationManagerCompat

/**
 * Manages DM (and mention) notification tags.
 *
 * Each posted message uses tag `dm:<peer>` with the same notification ID so
 * successive messages from the same peer replace instead of stacking.
 * When a peer's unread count returns to zero, the tag is cancelled.
 */
object DmNotifications {
    private const val PEER_PREFIX = "dm:"
    /**
     * Shared by every null or empty peer. It lacks the "dm:" prefix, so sync clears it only once
     * no peer has anything unread.
     */
    private const val ANY_TAG = "dm-any"   // fallback when peer is unknown

    /** Build the tag for a DM notification from [peer]. */
    fun tagFor(peer: String?): String =
        if (peer.isNullOrEmpty()) ANY_TAG else "$PEER_PREFIX$peer"

    /**
     * Post [n] for messages from [peer] using a tag so it replaces the previous
     * notification from the same peer.
     */
    fun post(ctx: Context, peer: String?, n: Notification) {
        runCatching {
            // Failures here, such as a denied notification permission, are swallowed, so the
            // message simply goes unposted.
            NotificationManagerCompat.from(ctx).notify(tagFor(peer), ID, n)
        }
    }

    /**
     * Cancel the notification for [peer]'s thread.
     */
    fun cancelPeer(ctx: Context, peer: String) {
        runCatching {
            // An empty peer maps to the fallback tag, so this cancels the shared unknown-peer
            // notification.
            NotificationManagerCompat.from(ctx).cancel(tagFor(peer), ID)
        }
    }

    internal fun shouldCancel(tag: String?, unreadPeers: Set<String>): Boolean {
        // Per-peer tags go once that peer has nothing unread; anything else only when nothing is unread.
        if (tag == null || !tag.startsWith(PEER_PREFIX)) return unreadPeers.isEmpty()
        val peer = tag.removePrefix(PEER_PREFIX)
        // For example, "dm:alice" stays while "alice" is in the set and goes once she is read.
        return peer !in unreadPeers
    }

    /**
     * Cancel any active notifications on the chat channel that are no longer
     * backed by unread data.
     *
     * Per-peer dm:* notifications are matched by tag. Notifications with any other
     * or no tag stay until the peer set is empty.
     */
    fun sync(ctx: Context, unreadPeers: Set<String>) {
        val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return
        // If the active list can't be read, nothing is cancelled.
        for (sbn in runCatching { mgr.activeNotifications }.getOrNull() ?: return) {
            // Notifications on other channels are never touched.
            if (sbn.notification.channelId != CHANNEL) continue
            if (!shouldCancel(sbn.tag, unreadPeers)) continue
            runCatching { mgr.cancel(sbn.tag, sbn.id) }
        }
    }

    const val CHANNEL = "pyblock.chat"
    /**
     * The same ID for every tag, so only the tag tells notifications apart.
     */
    const val ID = 20557
    /**
     * Lacks the "dm:" prefix, so sync removes it only when the unread set is empty.
     */
    const val MENTION_TAG = "room-mentions"
}
