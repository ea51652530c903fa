package com.dalvitor.pyblock.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dalvitor.pyblock.R
import org.json.JSONObject

/**
 * Plain notifications outside the chat: a push the chat doesn't render ([show]) and wallet events
 * ([notifyWallet]). Peer-supplied text goes through [PushSafety.clean].
 */
object PushNotifier {
    const val CHANNEL = "pyblock.push"
    const val WALLET_CHANNEL = "pyblock.wallet"
    private const val TITLE = "PyBL\u00d8CK"

    /** Shows a push payload: its `title`/`body` when it is such a JSON object, else its text. */
    fun show(ctx: Context, content: ByteArray) {
        val text = String(content, Charsets.UTF_8)
        val o = runCatching { JSONObject(text) }.getOrNull()
        val title = PushSafety.clean(o?.optString("title")?.takeIf { it.isNotEmpty() }, ChatPush.NAME_MAX) ?: TITLE
        val body = PushSafety.clean(if (o != null) o.optString("body") else text, ChatPush.BODY_MAX) ?: return
        post(ctx, CHANNEL, "Notifications", title, body)
    }

    /** A wallet event (e.g. a payment arrived over the mesh). */
    fun notifyWallet(ctx: Context, title: String, body: String) {
        post(ctx, WALLET_CHANNEL, "Wallet", title, body)
    }

    private fun post(ctx: Context, channel: String, channelName: String, title: String, body: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (nm != null && nm.getNotificationChannel(channel) == null) {
            nm.createNotificationChannel(NotificationChannel(channel, channelName, NotificationManager.IMPORTANCE_DEFAULT))
        }
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        val pi = open?.let { PendingIntent.getActivity(ctx, 2, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }
        val n = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .apply { pi?.let { setContentIntent(it) } }
            .build()
        // Each post gets its own id, so wallet events don't replace one another.
        runCatching { NotificationManagerCompat.from(ctx).notify(channel, (System.currentTimeMillis() % Int.MAX_VALUE).toInt(), n) }
    }
}
