package com.dalvitor.pyblock.push

import com.dalvitor.pyblock.data.nostr.GiftWrap
import com.dalvitor.pyblock.data.nostr.Nostr
import com.dalvitor.pyblock.data.nostr.NostrEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A DM push is opened with our key and shown; forged, blocked or stale ones stay silent. */
@RunWith(RobolectricTestRunner::class)
class ChatPushTest {
    private val me = Nostr.parseSecret("44".repeat(32))!!
    private val bob = Nostr.parseSecret("55".repeat(32))!!
    private val now = 1_700_000_000L
    private val labels = ChatPush.Labels("Photo", "Encrypted photo", "Payment", "New message", "Mention")

    private fun env(blocked: Set<String> = emptySet()) = ChatPush.Env(
        me = Nostr.xOnlyHex(me), secret = me, blocked = blocked, nameOf = { "Bob" },
        nowSec = now, labels = labels, showText = true,
    )

    private fun payload(ev: NostrEvent) = """{"kind":"${ChatPush.KIND_DM}","ev":${GiftWrap.eventJson(ev)}}"""

    @Test
    fun dmPushIsOpenedAndShownUnlessForgedOrBlocked() {
        val wrap = GiftWrap.wrap("see you at nine", Nostr.xOnlyHex(me), bob, now)!!.toThem
        val shown = ChatPush.render(payload(wrap), env()) as ChatPush.Outcome.Show
        assertEquals("see you at nine", shown.body)
        assertEquals(Nostr.xOnlyHex(bob), shown.peer)

        // A wrap whose signature belongs to another event is dropped before it is opened.
        val other = GiftWrap.wrap("other", Nostr.xOnlyHex(me), bob, now)!!.toThem
        assertEquals(ChatPush.Outcome.Drop, ChatPush.render(payload(wrap.copy(sig = other.sig)), env()))
        // A blocked sender, or a wrap dated far ahead, stays silent.
        assertEquals(ChatPush.Outcome.Drop, ChatPush.render(payload(wrap), env(setOf(Nostr.xOnlyHex(bob)))))
        val ahead = GiftWrap.wrap("later", Nostr.xOnlyHex(me), bob, now + 3600)!!.toThem
        assertEquals(ChatPush.Outcome.Drop, ChatPush.render(payload(ahead), env()))
        // Not a chat push at all.
        assertTrue(ChatPush.render("""{"kind":"other"}""", env()) == null)
    }
}
