/*
 * Drives NostrClient end to end against NostrRelay served as relay.example. RelayPeer acts as a
 * second party that publishes and queries raw events on the same relay. Each test gets a relay and
 * a connected client, disconnected afterwards. Results arrive asynchronously, so they are polled
 * through await with a 30 s deadline.
 */
package com.dalvitor.pyblock.data.nostr

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import com.dalvitor.pyblock.stubs.NostrRelay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat through [NostrClient] against the relay stand-in: rooms, DMs, edits, deletes, profiles. */
@RunWith(RobolectricTestRunner::class)
class NostrClientTest {
    private lateinit var app: Application
    private lateinit var client: NostrClient
    private val peer = RelayPeer()
    /**
     * The tags of a kind-42 room post: an e tag for the channel id marked root. They are reused
     * for hand-signed room events.
     */
    private val room = listOf(listOf("e", Nostr.channelId, "", "root"))

    @Before
    fun setUp() {
        KeystoreStandIn.install()
        app = ApplicationProvider.getApplicationContext()
        NostrRelay().serve("relay.example")
        client = connected()
    }

    @After
    fun tearDown() = client.disconnect()

    /**
     * connect is not awaited itself. The helper polls until the state says connected; takeIf
     * yields true or null.
     */
    private fun connected() = NostrClient(app).also { c -> c.connect(); await<Boolean>("connected") { c.state.value.connected.takeIf { it } } }

    private fun <T : Any> await(what: String, get: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            get()?.let { return it }
            Thread.sleep(50)
        }
        // fail always throws. The error call only gives the function an ending that type-checks as
        // T.
        fail("timed out waiting for $what")
        error("unreachable")
    }

    /**
     * Waits until a message with this text is shown and its send status is SENT, which the client
     * sets once the relay accepts it.
     */
    private fun sent(c: NostrClient, text: String) = await("'$text' accepted") {
        c.state.value.messages.firstOrNull { it.content == text && c.state.value.sendStatus[it.id] == SendStatus.SENT }
    }

    /**
     * key(1) parses 8 written as 64 hex digits; different n give different secrets.
     */
    private fun key(n: Int): ByteArray = Nostr.parseSecret("%064x".format(n + 7))!!

    /**
     * Nostr timestamps are Unix seconds.
     */
    private fun now() = System.currentTimeMillis() / 1000

    @Test
    fun roomPostIsReadBackByANewSession() {
        client.post("gm from the lab", null, toLounge = false)
        val posted = sent(client, "gm from the lab")
        // The room asks for proof of work on posts.
        assertTrue(NostrPow.difficulty(posted.id) >= NostrPow.DEFAULT_TARGET)
        client.disconnect()
        val fresh = connected()
        // A new session must fetch the post from the relay, since it holds nothing locally.
        val back = await("read back") { fresh.state.value.messages.firstOrNull { it.id == posted.id } }
        assertEquals("gm from the lab", back.content)
        assertEquals(client.myPubkey, back.pubkey)
        fresh.disconnect()
    }

    @Test
    fun dmIsOpenedByThePeerAndItsAnswerLandsInTheThread() {
        val bob = key(1)
        val bobPub = Nostr.pubkeyOf(bob)
        client.sendDM(bobPub, "hello bob")
        // Conversations are keyed by the peer's pubkey. This waits for the single outgoing message
        // to reach OK delivery.
        await("delivered") { client.state.value.conversations[bobPub]?.singleOrNull()?.takeIf { it.delivery == Delivery.OK } }
        // Only bob's key opens the wrap addressed to him; the sender inside is the app's DM key.
        val wraps = peer.query("""{"kinds":[1059],"#p":["$bobPub"]}""")
        assertNull(wraps.firstNotNullOfOrNull { GiftWrap.unwrap(it, key(2)) })
        val rumor = wraps.firstNotNullOf { GiftWrap.unwrap(it, bob) }
        assertEquals("hello bob", rumor.content)
        assertEquals(client.myDmPubkey, rumor.pubkey)

        // Bob wraps his reply to the app's DM key, not its main pubkey, and publishes the toThem
        // event.
        assertTrue(peer.publish(GiftWrap.wrap("hi, it's bob", client.myDmPubkey, bob, now())!!.toThem))
        val answer = await("answer") { client.state.value.conversations[bobPub]?.firstOrNull { !it.mine } }
        assertEquals("hi, it's bob", answer.text)
    }

    @Test
    fun editReplacesTheTextAndDeleteRemovesThePost() {
        client.post("frist", null, toLounge = false)
        val m = sent(client, "frist")
        client.edit(m, "first")
        // Both the new text and the id's presence in the edited set must show.
        await("edit shown") { client.message(m.id)?.takeIf { it.content == "first" && m.id in client.state.value.edited } }
        // A session that starts later sees the edit too.
        val other = connected()
        await("edit read back") { other.message(m.id)?.takeIf { it.content == "first" } }

        client.retract(client.message(m.id)!!)
        // await needs a non-null value, so the id stands in for "gone" once message() returns
        // null.
        await("gone here") { m.id.takeIf { client.message(it) == null } }
        await("gone for the other session") { m.id.takeIf { other.message(it) == null } }
        assertTrue(peer.query("""{"ids":["${m.id}"]}""").isEmpty())
        other.disconnect()
    }

    @Test
    fun profileFetchReadsNameAndPictureAndSkipsForgedProfiles() {
        val carol = key(3)
        assertTrue(peer.publish(Nostr.signWith(carol, 0, emptyList(),
            """{"name":"carol","display_name":"Carol C","picture":"https://appsite.example/c.png"}""", now())))
        assertEquals(NostrClient.ProfilePreview("Carol C", "https://appsite.example/c.png"),
            runBlocking { client.fetchProfile(Nostr.pubkeyOf(carol)) })

        val dave = key(4)
        val real = Nostr.signWith(dave, 0, emptyList(), """{"name":"dave"}""", now())
        // Dave's real event carrying a signature made with carol's key over other content.
        val forged = real.copy(sig = Nostr.signWith(carol, 0, emptyList(), "{}", now()).sig)
        assertTrue(peer.publish(forged))
        // The only profile for dave is forged, so the fetch yields null rather than its name.
        assertNull(runBlocking { client.fetchProfile(Nostr.pubkeyOf(dave)) })
    }

    @Test
    fun roomEventWithABadSignatureIsDropped() {
        val mallory = key(5)
        // The signature is valid for "other words" but not for the content it is attached to.
        val forged = Nostr.signWith(mallory, 42, room, "forged words", now())
            .let { it.copy(sig = Nostr.signWith(mallory, 42, room, "other words", now()).sig) }
        val good = Nostr.signWith(mallory, 42, room, "signed words", now())
        assertTrue(peer.publish(forged))
        assertTrue(peer.publish(good))
        // Frames are handled in order, so once the good one shows the forged one was judged.
        await("good one shown") { client.message(good.id) }
        assertFalse(client.state.value.messages.any { it.id == forged.id || it.content == "forged words" })
    }
}
