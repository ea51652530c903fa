// JOBS.md rows 21, 22, 23, 25, 26, 27, 28, 29, 31: the chat tab's jobs, through the screens, against the relay stand-in.
package com.dalvitor.pyblock.ui.screens.chat

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.dalvitor.pyblock.MainActivity
import com.dalvitor.pyblock.launchApp
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.chain.ChainTags
import com.dalvitor.pyblock.data.chat.StickerCatalog
import com.dalvitor.pyblock.data.nostr.Delivery
import com.dalvitor.pyblock.data.nostr.GiftWrap
import com.dalvitor.pyblock.data.nostr.Nostr
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.nostr.NostrEvent
import com.dalvitor.pyblock.data.nostr.RelayPeer
import com.dalvitor.pyblock.data.store.EntitlementsStore
import com.dalvitor.pyblock.data.store.SecurePrefs
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.data.wallet.WalletVault
import com.dalvitor.pyblock.stubs.BackendStandIn
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import com.dalvitor.pyblock.stubs.NostrRelay
import com.dalvitor.pyblock.ui.stickers.stickerOf
import java.io.File
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat tab as RootScaffold draws it, talking to the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val peer = RelayPeer()
    private lateinit var client: NostrClient
    private lateinit var scenario: ActivityScenario<MainActivity>

    companion object {
        @BeforeClass @JvmStatic
        fun relay() {
            KeystoreStandIn.install()
            NostrRelay().serve("relay.example", "nos.lol", "relay.primal.net")
            BackendStandIn.start()
        }
    }

    /** The app started as a user starts it, then its chat tab. */
    @Before
    fun start() {
        roomPrefs(app).edit().putBoolean(RULES_KEY, true).apply()
        scenario = launchApp(compose)
        scenario.onActivity { client = ViewModelProvider(it)[NostrClient::class.java] }
        tap(R.string.nav_chat)
    }

    @After
    fun stop() = scenario.close()

    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    // Work the app posts to the main thread (e.g. the media outbox) runs while waiting.
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    private fun field(tag: String) = compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(tag)), useUnmergedTree = true)

    private fun send(tag: String, text: String, label: Int = R.string.chatx_send) {
        field(tag).performTextInput(text)
        compose.onNodeWithText(app.getString(label)).performClick()
    }

    private fun tap(label: String) = compose.onNodeWithContentDescription(label, useUnmergedTree = true).performClick()

    private fun tap(id: Int) = tap(app.getString(id))

    // The bubble's own long-press action: rows still settle (the thread scrolls) while a touch would be held.
    private fun hold(text: String) = compose.onNodeWithText(text, substring = true).performSemanticsAction(SemanticsActions.OnLongClick)

    private fun roomEvent(check: (NostrEvent) -> Boolean): NostrEvent {
        var found: NostrEvent? = null
        waitUntil { peer.query("""{"kinds":[42]}""").firstOrNull(check).also { found = it } != null }
        return found!!
    }

    /** Another user's room post, published to the relay. */
    private fun theirPost(text: String, other: ByteArray = Nostr.parseSecret("44".repeat(32))!!): NostrEvent {
        val ev = Nostr.signWith(other, 42, listOf(listOf("e", Nostr.channelId, "", "root")), text, System.currentTimeMillis() / 1000)
        assertTrue(peer.publish(ev))
        return ev
    }

    /** A DM from the key [secret] sent to us through the relay, then its thread opened from the inbox; returns its pubkey. */
    private fun dmFrom(secret: ByteArray, text: String): String {
        val them = Nostr.pubkeyOf(secret)
        assertTrue(peer.publish(GiftWrap.wrap(text, client.myDmPubkey, secret, System.currentTimeMillis() / 1000)!!.toThem))
        // The tab reads "DMs · 1" once the message is in.
        compose.onNode(hasContentDescription(app.getString(R.string.chatx_dms), substring = true), useUnmergedTree = true).performClick()
        waitUntil { compose.onAllNodes(hasTestTag("peer:$them")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("peer:$them").performClick()
        return them
    }

    @Test
    fun roomPostReplyAndReactionGoThroughTheRelay() {
        send("composer", "gm from the test")
        waitFor("gm from the test")
        roomEvent { it.content == "gm from the test" }

        // Someone else's post arrives live; a reply to it and a rune on it are published with its id.
        val theirs = theirPost("hello room")
        waitFor("hello room")
        compose.onNodeWithTag("bubble:${theirs.id}").performSemanticsAction(SemanticsActions.OnLongClick)
        tap(R.string.chat_reply)
        send("composer", "welcome")
        roomEvent { e -> e.content == "welcome" && e.tags.any { it.size > 1 && it[0] == "e" && it[1] == theirs.id } }
        val rune = RuneReactions.runes.first().glyph
        compose.onNodeWithTag("room").performScrollToNode(hasTestTag("bubble:${theirs.id}"))
        compose.onNodeWithTag("bubble:${theirs.id}").performSemanticsAction(SemanticsActions.OnLongClick)
        tap(rune)
        waitUntil {
            peer.query("""{"kinds":[7]}""").any { e -> e.content == rune && e.tags.any { it.size > 1 && it[0] == "e" && it[1] == theirs.id } }
        }
    }

    @Test
    fun stickerPickedInTheRoomIsPostedAndShown() {
        val catalog = StickerCatalog.current
        // The first section's stickers, one with a label of its own.
        val refs = catalog.refs(catalog.sections.first())
        val sticker = refs.first { r -> r.tier.sendableBy(EntitlementsStore.tier) && refs.count { it.label == r.label } == 1 }
        tap(R.string.stk_button)
        // The cell and the drawing inside it carry the same label: tap the cell.
        compose.onNodeWithContentDescription(app.getString(R.string.stk_sticker) + " · " + sticker.label).performClick()
        val ev = roomEvent { stickerOf(it.content)?.id?.id == sticker.id }
        waitUntil { compose.onAllNodes(hasTestTag("bubble:${ev.id}")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun gifPickedForTheRoomIsUploadedToTheMediaHostAndPosted() {
        // A GIF goes as it is, a still (PNG) re-encoded; each is posted once uploaded.
        var last: NostrEvent? = null
        for ((name, data) in listOf("pick.gif" to "R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7",
            "pick.png" to "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")) {
            val file = File(app.cacheDir, name).apply { writeBytes(Base64.getDecoder().decode(data)) }
            tap(R.string.chatx_attach)
            tap(R.string.chatx_attach_photo)
            // The photo picker answers with the file.
            scenario.onActivity { a ->
                val picker = shadowOf(a)
                picker.receiveResult(picker.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            val ev = roomEvent { it.id != last?.id && it.content.startsWith("pyblock:img?url=https://appsite.example/chat/") }
            waitUntil { compose.onAllNodes(hasTestTag("bubble:${ev.id}")).fetchSemanticsNodes().isNotEmpty() }
            last = ev
        }
    }

    @Test
    fun linkInARoomPostGetsTheBackendsPreviewCard() {
        BackendStandIn.pages["https://blog.appsite.example/halving"] = "Halving explained" to null
        theirPost("worth a read https://blog.appsite.example/halving")
        waitFor("worth a read")
        waitFor("Halving explained")
    }

    @Test
    fun dmSentInAThreadIsDeliveredSealedToThePeer() {
        val secret = Nostr.parseSecret("55".repeat(32))!!
        val them = Nostr.pubkeyOf(secret)
        tap(R.string.chatx_dms)
        compose.onNodeWithText("+ " + app.getString(R.string.chatx_message)).performClick()
        field("newchat").performTextInput(Nostr.npub(them))
        tap(R.string.chatx_message)
        send("dm-composer", "a sealed hello", R.string.dm_send)
        waitFor("a sealed hello")
        // What reaches the relay is a gift wrap only the peer opens, holding the text.
        waitUntil {
            peer.query("""{"kinds":[1059],"#p":["$them"]}""").any { GiftWrap.unwrap(it, secret)?.content?.contains("a sealed hello") == true }
        }
        waitUntil { client.state.value.conversations[them]?.any { it.text == "a sealed hello" && it.delivery == Delivery.OK } == true }
        // Now a contact, their picture in the room still waits for a tap under the default "From contacts".
        tap(R.string.chatx_close)
        tap(R.string.chat_channel_community)
        val pic = theirPost("pyblock:img?url=https://appsite.example/chat/contact.png", secret)
        waitUntil {
            compose.onAllNodes(hasText(app.getString(R.string.media_tap_to_view)) and hasAnyAncestor(hasTestTag("bubble:${pic.id}")),
                useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun payRequestFromAPeerOpensTheWalletSend() {
        // PAY shows only to a user who has a wallet to pay from.
        val w = WalletStore.addImported(app, "5HpHagT65TZzG1PH3CSu63k8DbpvD8s5ip4nEB3kEsreAnchuDf", "spending")!!
        try {
            val address = "bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq"
            dmFrom(Nostr.parseSecret("66".repeat(32))!!, ChainTags.requestWrite(ChainTags.OWN, address, 25_000))
            waitFor(app.getString(R.string.dm_payment_request))
            tap(R.string.dm_pay)
            // The wallet tab asks for a vault password on its first visit, then its send holds the request.
            waitFor(app.getString(R.string.vault_protect_title))
            repeat(2) { compose.onAllNodes(hasSetTextAction())[it].performTextInput("correct horse") }
            compose.onNodeWithText(app.getString(R.string.vault_btn_enable)).performScrollTo().performClick()
            waitFor(address)
        } finally {
            WalletStore.remove(app, w.id)
            WalletVault.lock()
            SecurePrefs.open(app, "wallet_vault", "wallet_vault_plain").edit().clear().commit()
            WalletVault.init(app)
        }
    }

    @Test
    fun lightningInvoiceInADmShowsItsAmountAndOpensAWallet() {
        val invoice = "lnbc2500u1pvjluezpp5qqqsyqcyq5rqwzqfqqqsyqcyq5rqwzqfqqqsyqcyq5rqwzqfqypqdq5xysxxatsyp3k7enxv4jsxqzpu"
        val secret = Nostr.parseSecret("77".repeat(32))!!
        // An invoice read from a QR code is upper case; its unit letter counts the same.
        val fromQr = "from a qr: " + invoice.uppercase().replace("LNBC2500U", "LNBC15M")
        assertTrue(peer.publish(GiftWrap.wrap(fromQr, client.myDmPubkey, secret, System.currentTimeMillis() / 1000)!!.toThem))
        dmFrom(secret, "my invoice: $invoice")
        waitFor("my invoice")
        hold("my invoice")
        waitFor(ChainTags.coins(250_000) + " BTC")
        tap(R.string.chatx_invoice_open)
        assertEquals("lightning:$invoice", shadowOf(app).nextStartedActivity.dataString)
        waitFor("from a qr")
        hold("from a qr")
        waitFor(ChainTags.coins(1_500_000) + " BTC")
    }

    @Test
    fun scamDmIsFlaggedAndBlockedAndTranslationFallsBackWithoutItsEngine() {
        val text = "Hi, please send me your 12 words seed phrase so we can fix your account"
        val them = dmFrom(Nostr.parseSecret("88".repeat(32))!!, text)
        waitFor(app.getString(R.string.shield_seed_request))
        tap(R.string.shield_seed_request)
        tap(R.string.shield_block)
        waitUntil { them in client.state.value.blockedUsers }
        // Translation runs without its native engine: the app's own fallback says so under the message.
        dmFrom(Nostr.parseSecret("99".repeat(32))!!, "hola, ¿cómo estás hoy?")
        waitFor("hola")
        hold("hola")
        tap(R.string.chat_translate)
        waitFor(app.getString(R.string.chat_translate_unavailable))
    }
}
