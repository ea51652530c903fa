package com.dalvitor.pyblock.data.nostr

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The identity and its signatures: BIP-340, NIP-01 ids, NIP-19, and switching keys. */
@RunWith(RobolectricTestRunner::class)
class NostrTest {
    @Test
    fun bip340AndNip19Vectors() {
        // BIP-340 test vector 0.
        val sk = hexBytes("0000000000000000000000000000000000000000000000000000000000000003")
        assertEquals("f9308a019258c31049344f85f89d5229b531c845836f99b08601f113bce036f9", Nostr.xOnlyHex(sk))
        val sig = "e907831f80848d1069a5371b402410364bdf1c5f8307b0084c55f1ce2dca821525f66a4a85ea8b71e482a74f382d2ce5ebeee8fdb2172f477df4900d310536c0"
        // The vector signs an all-zero 32-byte message; the same signature over 32 bytes of 1 must
        // fail.
        assertTrue(Nostr.schnorrVerify(sig, ByteArray(32), Nostr.xOnlyHex(sk)))
        assertFalse(Nostr.schnorrVerify(sig, ByteArray(32) { 1 }, Nostr.xOnlyHex(sk)))
        // NIP-19 examples.
        assertEquals("npug26oavoe3bt5x5u9st93dlqxgl2w2xlhuqa5ylq635sm02oo3ppg8xtbrwxm",
            Nostr.npub("7e7e9c42a91bfef19fa929e5fda1b72e0ebc1a4c1141673e2794234d86addf4e"))
        assertArrayEquals(hexBytes("67dea2ed018072d675f5415ecfaed7d2597555e202d85b3d65ea4e58d2d92ffa"),
            Nostr.parseSecret("nsen1xb121zjwvfeoet98n03koecv9vbt396thzq4c9u4rp5311cs9rqchycpb7"))
        // A public npub is refused as a secret.
        assertNull(Nostr.parseSecret("npug26oavoe3bt5x5u9st93dlqxgl2w2xlhuqa5ylq635sm02oo3ppg8xtbrwxm"))
        assertNull(Nostr.parseSecret("0".repeat(64)))
    }

    @Test
    fun signedEventVerifiesUntilAnyPartChanges() {
        val sk = Nostr.parseSecret("11".repeat(32))!!
        // The content holds a quote and a newline, so the id check covers escaping in the
        // serialised event.
        val ev = Nostr.signWith(sk, 42, listOf(listOf("e", Nostr.channelId, "", "root")), "gm \"quoted\"\n", 1_700_000_000)
        assertEquals(Nostr.eventId(ev.pubkey, ev.created_at, ev.kind, ev.tags, ev.content), ev.id)
        assertTrue(Nostr.verify(ev))
        assertFalse(Nostr.verify(ev.copy(content = "gm")))
        assertFalse(Nostr.verify(ev.copy(tags = emptyList())))
        val other = Nostr.signWith(Nostr.parseSecret("22".repeat(32))!!, 42, ev.tags, ev.content, ev.created_at)
        assertFalse(Nostr.verify(ev.copy(sig = other.sig)))
        assertFalse(Nostr.verify(ev.copy(pubkey = other.pubkey)))
        // The gate takes a good event and drops a forged id or a date too far ahead.
        val gate = EventGate()
        assertTrue(gate.accept(ev, 1_700_000_000))
        assertFalse(gate.accept(ev.copy(id = other.id), 1_700_000_000))
        // With now an hour before created_at, the event is an hour in the future and the gate
        // rejects it.
        assertFalse(gate.accept(ev, 1_700_000_000 - 3600))
    }

    @Test
    fun importingAKeyArchivesTheOldOneAndGoingBackRestoresTheAppKey() {
        KeystoreStandIn.install()
        val ctx: Context = ApplicationProvider.getApplicationContext()
        // No secret exists before the identity is first created.
        assertNull(Nostr.secretKeyIfExists(ctx))
        // prewarm creates the app key, which becomes the current identity with source APP.
        Nostr.prewarm(ctx)
        val appPub = Nostr.pubkeyHex(ctx)
        assertEquals(Nostr.Identity(appPub, Nostr.IdentitySource.APP), Nostr.identity.value)

        val imported = Nostr.parseSecret("33".repeat(32))!!
        Nostr.importIdentity(ctx, imported)
        assertEquals(Nostr.pubkeyOf(imported), Nostr.pubkeyHex(ctx))
        assertEquals(Nostr.IdentitySource.IMPORTED, Nostr.identity.value?.source)
        // The app key still opens old DMs.
        assertTrue(Nostr.allSecretKeys(ctx).any { Nostr.pubkeyOf(it) == appPub })

        Nostr.useAppIdentity(ctx)
        assertEquals(appPub, Nostr.pubkeyHex(ctx))
        // Going back archives the imported key, so one key is archived.
        assertEquals(1, Nostr.archivedKeyCount(ctx))
        Nostr.forgetArchivedKeys(ctx)
        // After forgetting the archive, only the app key remains.
        assertEquals(listOf(appPub), Nostr.allSecretKeys(ctx).map { Nostr.pubkeyOf(it) })

        Nostr.wipeIdentity(ctx)
        assertNull(Nostr.identity.value)
        // After a wipe, asking for the pubkey creates a new key different from the old app key.
        assertNotEquals(appPub, Nostr.pubkeyHex(ctx))
    }
}
