// JOBS.md row 34: a push for a DM becomes a notification that opens the chat.
package com.dalvitor.pyblock.push

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.dalvitor.pyblock.MainActivity
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.nostr.GiftWrap
import com.dalvitor.pyblock.data.nostr.Nostr
import com.dalvitor.pyblock.data.nostr.RelayPeer
import com.dalvitor.pyblock.launchApp
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import com.dalvitor.pyblock.startStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.unifiedpush.android.connector.data.PushMessage

/**
 * Sends a DM through the app's UnifiedPush receiver, checks the notification it posts, and follows
 * that notification's intent into the running app.
 */
@RunWith(RobolectricTestRunner::class)
class ChatNotificationTest {
    /**
     * An empty compose rule: no activity starts until launchApp is called with the notification's
     * extras.
     */
    @get:Rule val ui = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    companion object {
        // Runs once for the whole class, before any app launch.
        @BeforeClass @JvmStatic
        fun standIns() {
            startStandIns()
        }
    }

    @Test
    fun dmPushWhileClosedPostsANotificationThatOpensTheInbox() {
        // The manifest hands the distributor's messages to the app's receiver.
        val message = Intent("org.unifiedpush.android.connector.MESSAGE").setPackage(app.packageName)
        // Resolving the connector's MESSAGE action inside this package must find exactly one
        // receiver, and that receiver must be UnifiedPushReceiver.
        assertEquals(UnifiedPushReceiver::class.java.name, app.packageManager.queryBroadcastReceivers(message, 0).single().activityInfo.name)

        val bob = Nostr.parseSecret("55".repeat(32))!!
        // The wrap goes from bob to the app's own key and is dated now in Unix seconds; toThem is
        // the copy that is published and pushed.
        val wrap = GiftWrap.wrap("see you at nine", Nostr.xOnlyHex(Nostr.secretKey(app)), bob, System.currentTimeMillis() / 1000)!!.toThem
        // Besides being pushed, the wrap is also published, and publish must report true.
        assertTrue(RelayPeer().publish(wrap))
        // The push payload carries the DM kind marker and the whole event JSON under ev.
        val payload = """{"kind":"${ChatPush.KIND_DM}","ev":${GiftWrap.eventJson(wrap)}}"""
        // onMessage is called directly, with the payload as bytes and the "default" instance.
        UnifiedPushReceiver().onMessage(app, PushMessage(payload.toByteArray(), true), "default")

        // The text stays hidden unless the user opts in.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Exactly one notification exists, and its text is the dmpush_new_dm resource, not the
        // message.
        assertEquals(app.getString(R.string.dmpush_new_dm), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // savedIntent is the intent wrapped by the PendingIntent; its component must be
        // MainActivity.
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)

        // Tapping it starts the app on the chat's DM inbox, where bob's thread is.
        launchApp(ui, Intent().putExtras(open))
        // The test passes once a node tagged "peer:" plus bob's pubkey shows up within 20 seconds.
        ui.waitUntil(20_000) { ui.onAllNodes(hasTestTag("peer:" + Nostr.pubkeyOf(bob))).fetchSemanticsNodes().isNotEmpty() }
    }
}
