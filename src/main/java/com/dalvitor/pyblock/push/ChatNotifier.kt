package com.dalvitor.pyblock.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import com.dalvitor.pyblock.MainActivity
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.nostr.ChatNames
import com.dalvitor.pyblock.data.nostr.ChatShred
import com.dalvitor.pyblock.data.nostr.DmFs
import com.dalvitor.pyblock.data.nostr.DmKeyDirectory
import com.dalvitor.pyblock.data.nostr.Ephemeral
import com.dalvitor.pyblock.data.nostr.Nostr

/**
 * Renders a decrypted chat push through the [ChatPush] core and owns the
 * Android side: key and block-list reads, the conversation-stack read-back,
 * the first-seen gate, channel setup and the notification posts.
 */
object ChatNotifier {
    /**
     * Handle one decrypted push payload. Returns false when [ChatPush.render]
     * yields nothing for it, true otherwise (including a dropped push).
     */
    fun handlePush(ctx: Context, payload: String): Boolean {
        // A null render returns false. Every other outcome counts as handled, including Drop.
        val r = ChatPush.render(payload, env(ctx)) ?: return false
        when (r) {
            is ChatPush.Outcome.Show -> show(ctx, r)
            is ChatPush.Outcome.Generic -> postGeneric(ctx, r)
            ChatPush.Outcome.Drop -> {}
        }
        return true
    }

    /**
     * Same policy for a DM whose plaintext is already in hand, rendered with
     * source "link".
     */
    fun showOpenedDm(ctx: Context, id: String, peer: String, text: String, at: Long, expiresAt: Long?) {
        val r = ChatPush.show(id, peer, text, at, expiresAt, env(ctx, "link"))
        if (r is ChatPush.Outcome.Show) show(ctx, r)
    }

    fun env(ctx: Context, source: String = "push"): ChatPush.Env {
        // Each read below is guarded, so a missing key, prefs file or alias store falls back to
        // null or empty values and the push still renders.
        val secret = runCatching { Nostr.secretKeyIfExists(ctx) }.getOrNull()
        val myHex = secret?.let { runCatching { Nostr.xOnlyHex(it) }.getOrNull() } ?: ""
        val blocked = runCatching {
            ctx.getSharedPreferences("pyblock_moderation", Context.MODE_PRIVATE)
                .getStringSet("blocked", emptySet())
                ?.toSet()
        }.getOrNull() ?: emptySet()
        val alias = runCatching { ChatNames.all(ctx) }.getOrNull() ?: emptyMap()
        return ChatPush.Env(
            me = myHex,
            secret = secret,
            blocked = blocked,
            nameOf = { pk -> alias[pk] },
            nowSec = System.currentTimeMillis() / 1000,
            labels = labels(ctx),
            dmOn = true,
            mentionOn = ChatPushPrefs.mentionPush(ctx),
            // Opt-in message preview.
            showText = ChatPushPrefs.showText(ctx),
            // Nothing is opened once ChatShred reports it is done.
            ratchetOpen = { r ->
                if (ChatShred.isDone()) null
                else DmFs.open(ctx, r.id, r.pubkey, r.tags, r.content,
                    rumorAt = r.createdAt, kind = r.kind, source = source)
            },
            // Falls back to the key itself when the lookup fails.
            identityOf = { kr ->
                runCatching { DmKeyDirectory.identityFor(ctx, kr) }.getOrDefault(kr)
            },
        )
    }

    /** Localised string, or "" when it cannot be read. */
    private fun str(ctx: Context, id: Int): String = runCatching { ctx.getString(id) }.getOrDefault("")

    fun labels(ctx: Context): ChatPush.Labels {
        return ChatPush.Labels(
            photo = str(ctx, R.string.f5push_photo),
            encPhoto = str(ctx, R.string.f5push_enc_photo),
            payment = str(ctx, R.string.dmpush_payment),
            newDm = str(ctx, R.string.dmpush_new_dm),
            generic = str(ctx, R.string.f5push_generic),
            sticker = str(ctx, R.string.f5push_sticker),
            voice = str(ctx, R.string.voice_note),
            timer = str(ctx, R.string.eph_title),
        )
    }

    private fun show(ctx: Context, s: ChatPush.Outcome.Show) {
        // Returning before the gate leaves this id unrecorded, so the same id can still be shown
        // later while the app is in the background.
        if (DmPushService.appVisible) return
        // The id is recorded before anything is posted, so if the notify call below fails, this id
        // is not shown again.
        if (!firstTime(ctx, s.id)) return // this id was already shown
        ensureChannels(ctx)

        // Mentions share one conversation under "room-mentions"; DMs stack per peer.
        val tag = if (s.mention) "room-mentions" else DmNotifications.tagFor(s.peer)
        val channel = if (s.mention) MENTION_CHANNEL else "pyblock.chat"
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val existing = runCatching {
            // Every chat notification uses id 20557, so only the tag separates conversations. A
            // generic mention posted under "room-mentions" replaces this stack.
            nm?.activeNotifications?.firstOrNull { it.tag == tag && it.id == 20557 }?.notification
        }.getOrNull()

        val you = Person.Builder().setName(str(ctx, R.string.f5push_you)).build()
        val style = NotificationCompat.MessagingStyle(you)
        // Rehydrate the conversation from the posted notification, dropping lines
        // whose expiry has passed and carrying the earliest live expiry forward.
        val now = System.currentTimeMillis() / 1000
        // Starts at the new line's own expiry. A null value means no timeout, unless a carried
        // line brings an expiry of its own.
        var floor = s.expiresAt
        existing?.let { prev ->
            NotificationCompat.MessagingStyle
                .extractMessagingStyleFromNotification(prev)
                ?.messages
                ?.takeLast(5)
                ?.forEach { m ->
                    val carried = m.extras.getLong(EXTRA_EXPIRES, 0L).takeIf { it > 0L }
                    // At most five earlier lines are carried, so the stack holds six with the new
                    // one. A stored 0 or a missing extra means the line has no expiry.
                    if (!Ephemeral.expired(carried, now)) {
                        // Keeps the earliest expiry. A floor of 1000 and a carried 900 give 900,
                        // and a null floor simply takes 900.
                        if (carried != null) floor = floor?.let { minOf(it, carried) } ?: carried
                        style.addMessage(m)
                    }
                }
        }
        val from = Person.Builder().setName(s.title).setKey(s.peer).build()
        // Epoch seconds drive expiry, but notification timestamps are ms.
        val msg = NotificationCompat.MessagingStyle.Message(s.body, s.at * 1000L, from)
        // Carry the line's own expiry so a later post's read-back can drop it.
        s.expiresAt?.let { msg.extras.putLong(EXTRA_EXPIRES, it) }
        // The new line always goes last, after the carried lines, so it shows as the latest in the
        // conversation.
        style.addMessage(msg)
        if (s.mention) style.setConversationTitle(null).setGroupConversation(true)

        val open = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("pyblock_open_chat", true)
        }
        // Mentions use their own request code. With FLAG_UPDATE_CURRENT, the code 1 intent shared
        // by DMs and generic posts is updated in place, and this keeps the mention intent separate
        // from it.
        val pi = PendingIntent.getActivity(ctx, if (s.mention) 5064014 else 1, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The timeout is the time until the earliest live expiry, in ms, and never less than 1000.
        // A floor of now+30 gives 30000, and a floor already past gives 1000.
        val builder = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setStyle(style)
            .setContentTitle(s.title)
            .setContentText(s.body)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setGroup(if (s.mention) "pyblock.mentions" else "pyblock.dm.${s.peer}")
            .setWhen(s.at * 1000L).setShowWhen(true)
            // The notification times out when the earliest expiry it shows lapses.
            .apply { floor?.let { setTimeoutAfter(maxOf(1000L, (it - now) * 1000L)) } }
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            // Lock-screen version: a generic line, never the body.
            .setPublicVersion(publicVersion(ctx, channel))
        // Only mention stacks carry the in-chat subtext.
        if (s.mention) builder.setSubText(str(ctx, R.string.f5push_in_chat))

        runCatching { NotificationManagerCompat.from(ctx).notify(tag, 20557, builder.build()) }
    }

    private fun postGeneric(ctx: Context, g: ChatPush.Outcome.Generic) {
        if (DmPushService.appVisible) return
        ensureChannels(ctx)
        // Here dm picks the chat channel, which is the reverse of the mention test in show.
        val channel = if (g.dm) "pyblock.chat" else MENTION_CHANNEL
        val open = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("pyblock_open_chat", true)
        }
        // This shares request code 1 with DM conversations, so posting here rewrites that
        // PendingIntent's extras.
        val pi = PendingIntent.getActivity(ctx, 1, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("PyBL\u00d8CK")
            .setContentText(g.text)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion(ctx, channel))
            .build()
        if (g.dm) DmNotifications.post(ctx, null, n)
        else runCatching { NotificationManagerCompat.from(ctx).notify("room-mentions", 20557, n) }
    }

    /**
     * Built on the same channel as the private notification. It carries only the fixed title and a
     * public line.
     */
    private fun publicVersion(ctx: Context, channel: String): Notification =
        NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("PyBL\u00d8CK")
            .setContentText(str(ctx, R.string.f5push_public))
            .build()

    // --- first-time delivery gate (bounded ring of seen ids) ---

    private const val SEEN_PREFS = "pyblock_chat_push"
    private const val SEEN_KEY = "seen"
    private const val SEEN_MAX = 200

    /** Persist [id] as delivered; true only the first time. */
    @Synchronized
    private fun firstTime(ctx: Context, id: String): Boolean {
        val p = ctx.getSharedPreferences(SEEN_PREFS, Context.MODE_PRIVATE)
        // A missing or empty value splits into a single empty entry, which the filter drops.
        val cur = (p.getString(SEEN_KEY, "") ?: "").split(',').filter { it.isNotEmpty() }
        if (id in cur) return false
        // Keeps only the newest 200 ids, so an id pushed out of the ring can be shown again.
        // @Synchronized covers this read-modify-write within the process, and apply writes to disk
        // asynchronously.
        p.edit().putString(SEEN_KEY, (cur + id).takeLast(SEEN_MAX).joinToString(",")).apply()
        return true
    }

    private const val EXTRA_EXPIRES = "pyblock.expires"

    const val MENTION_CHANNEL = "pyblock.chat.mentions"
    private fun ensureChannels(ctx: Context) {
        // Without a NotificationManager no channels are created, and the caller still goes on to
        // post.
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Idempotent: a channel is only created when it is missing.
        if (nm.getNotificationChannel("pyblock.chat") == null)
            nm.createNotificationChannel(
                NotificationChannel("pyblock.chat", "Encrypted DMs", NotificationManager.IMPORTANCE_HIGH)
            )
        if (nm.getNotificationChannel(MENTION_CHANNEL) == null)
            nm.createNotificationChannel(
                NotificationChannel(MENTION_CHANNEL, str(ctx, R.string.f5push_mentions_channel), NotificationManager.IMPORTANCE_HIGH)
            )
    }

    private const val MAX_LINES = 6
}
