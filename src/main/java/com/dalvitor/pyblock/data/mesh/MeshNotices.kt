package com.dalvitor.pyblock.data.mesh

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.store.AppStrings

/**
 * Local notices for mesh arrivals, posted on their own channel. Each notice carries a
 * generic public version, so the lock screen shows nothing specific.
 */
object MeshNotices {
    private const val NOTICE_CHANNEL = "pyblock.mesh.notices"
    /**
     * A fixed id makes each new private notice replace the previous one.
     */
    private const val PRIVATE_ID  = 0x4D455400 // private message, public-generic copy; just past the nearby slots
    /**
     * Slots run from base to base+255. Two names with the same low hash byte share a slot.
     */
    private const val NEARBY_BASE = 0x4D455300 // then +(nick hash & 0xFF), one per person

    fun privateMessage(ctx: Context) {
        post(ctx, PRIVATE_ID, AppStrings.get(R.string.mesh_notif_private))
    }
    fun nearby(ctx: Context, name: String) {
        // Masking keeps the offset within 0..255 even when hashCode is negative.
        post(ctx, NEARBY_BASE + (name.hashCode() and 0xFF), AppStrings.get(R.string.mesh_notif_nearby, name))
    }

    private fun post(ctx: Context, id: Int, title: String) {
        MeshForegroundService.ensureChannel(ctx)   // make sure the foreground-service channel exists
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
            // Android 12+ requires FLAG_IMMUTABLE. A fixed request code with UPDATE_CURRENT reuses
            // the same PendingIntent.
            PendingIntent.getActivity(ctx, 2, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // On Android 8+ a notice posted to a missing channel is not shown.
        ensureNoticeChannel(ctx)
        // With VISIBILITY_PRIVATE this generic copy replaces the real title on a secure lock
        // screen.
        val pub = NotificationCompat.Builder(ctx, NOTICE_CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("PyBLØCK")
            .setContentText(AppStrings.get(R.string.push_public_generic))
            .build()
        val n = NotificationCompat.Builder(ctx, NOTICE_CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(pub)
            .apply { if (launch != null) setContentIntent(launch) } // opens the app
            .build()
        // Posting is best-effort, so any failure is swallowed.
        runCatching { NotificationManagerCompat.from(ctx).notify(id, n) }
    }

    private fun ensureNoticeChannel(ctx: Context) {
        val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only when absent.
        if (mgr.getNotificationChannel(NOTICE_CHANNEL) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(NOTICE_CHANNEL, AppStrings.get(R.string.mesh_notices_channel),
                    NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }
}
