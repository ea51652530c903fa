// JOBS.md row 24: a file uploaded from a DM thread to the user's Blossom media server, and the profile stamped.
package com.dalvitor.pyblock.ui.screens.chat

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.nostr.Nostr
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.nostr.RelayPeer
import com.dalvitor.pyblock.createAppComposeRule
import com.dalvitor.pyblock.launchApp
import com.dalvitor.pyblock.stubs.BackendStandIn
import com.dalvitor.pyblock.stubs.BlossomStandIn
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import com.dalvitor.pyblock.stubs.NostrRelay
import java.io.File
import java.security.MessageDigest
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BlossomUploadTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIns() {
            KeystoreStandIn.install()
            NostrRelay().serve("relay.example", "nos.lol", "relay.primal.net")
            BackendStandIn.start()
            BlossomStandIn.serve("blossom.example")
        }
    }

    @get:Rule val compose = createAppComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * useUnmergedTree lets a content description on a child inside a merged clickable still match.
     */
    private fun tap(id: Int) = compose.onNodeWithContentDescription(app.getString(id), useUnmergedTree = true).performClick()

    @Test
    fun aFilePickedInAThreadIsStoredOnTheUsersServerAndTheProfileIsStamped() {
        // Written before launchApp, so the app sees the flag from its first read.
        roomPrefs(app).edit().putBoolean(RULES_KEY, true).apply()
        val scenario = launchApp(compose)
        lateinit var client: NostrClient
        // The activity's ViewModelProvider hands back the same NostrClient instance the screens
        // hold, so its state and keys are the app's own.
        scenario.onActivity { client = ViewModelProvider(it)[NostrClient::class.java] }
        // Chat tab → DMs → a thread with a peer.
        tap(R.string.nav_chat)
        tap(R.string.chatx_dms)
        compose.onNodeWithText("+ " + app.getString(R.string.chatx_message)).performClick()
        // The field is picked by being editable and lying under the "newchat" tag; it receives an
        // npub derived from a fixed secret, which opens a thread with that peer.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("newchat")), useUnmergedTree = true)
            .performTextInput(Nostr.npub(Nostr.pubkeyOf(Nostr.parseSecret("66".repeat(32))!!)))
        tap(R.string.chatx_message)
        // The thread's media server row opens its sheet: the user's server, then a file to upload.
        compose.onNodeWithText(app.getString(R.string.chatx_blossom) + ": —", substring = true).performClick()
        compose.onNode(hasSetTextAction() and hasText("https://")).run { performTextClearance(); performTextInput("https://blossom.example") }
        compose.onNodeWithText(app.getString(R.string.chatx_blossom_upload)).performClick()
        // Byte i is (i * 7) truncated to a byte; for example, index 40 gives 280, which becomes
        // 24.
        val picture = File(app.cacheDir, "me.png").apply { writeBytes(ByteArray(2048) { (it * 7).toByte() }) }
        scenario.onActivity { a ->
            val picker = shadowOf(a)
            // The upload click started an activity for a result; the shadow answers that intent
            // with RESULT_OK and the file's URI, as a picker would.
            picker.receiveResult(picker.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        }
        // The server keeps the bytes and serves them back at their sha256.
        val sha = MessageDigest.getInstance("SHA-256").digest(picture.readBytes()).joinToString("") { "%02x".format(it) }
        compose.waitUntil(20_000) { BlossomStandIn.blobs.containsKey(sha) }
        // Reads the blob back over a separate OkHttp client; use closes the response once its body
        // has been read.
        val back = OkHttpClient().newCall(Request.Builder().url("https://blossom.example/$sha").build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(picture.readBytes(), back)
        // Our profile on the relay carries the change stamp; the thread shows the server it uses.
        val relay = RelayPeer()
        compose.waitUntil(20_000) {
            // Kind 0 events are profile metadata, filtered to the app's own pubkey; each one's
            // content is parsed as JSON and searched for the stamp key.
            relay.query("""{"kinds":[0],"authors":["${client.myPubkey}"]}""").any { JSONObject(it.content).has("blossom_changed_at") }
        }
        compose.onNodeWithText(app.getString(R.string.chatx_blossom) + ": https://blossom.example", substring = true).assertExists()
        // Stops the test clock after the checks, before the rule closes the app.
        compose.mainClock.autoAdvance = false
    }
}
