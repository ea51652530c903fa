/*
 * Checks the device's own payment code in PaymentCode: it stays the same across calls, and the
 * send index toward a peer advances after use. Restoring another identity clears per-peer state,
 * and importing the saved identity key brings back the original code and its first address.
 * KeystoreStandIn.install runs before each test.
 */
package com.dalvitor.pyblock.data.crypto

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The PayNym job on this device: its identity, backup and restore, and paying a peer's codes in turn. */
@RunWith(RobolectricTestRunner::class)
class PaynymIdentityTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val bob = "PM8TJS2JxQ5ztXUpBBRnpTbcUXbUHy2T1abfrb3KkAAtMEGNbey4oumH7Hc578WgQJhPjBxteQ5GHHToTYHE3A1w6p7tU6KSoFmWBVbFGjKPisZDbP97"

    @Before fun keystore() = KeystoreStandIn.install()

    @Test fun identityPaysInTurnAndRestoresFromItsKey() {
        val mine = PaymentCode.myCode(ctx)
        assertTrue(PaymentCode.isCode(mine))
        assertEquals(mine, PaymentCode.myCode(ctx))
        val backup = PaymentCode.myIdentityKey(ctx)!!

        // nextWalletSendAddress returns the address and its index; the index is 1 once
        // markNotified and didSendWallet have recorded index 0.
        val (first, i0) = PaymentCode.nextWalletSendAddress(ctx, bob)!!
        assertEquals(0, i0)
        PaymentCode.markNotified(ctx, bob)
        PaymentCode.didSendWallet(ctx, bob, i0)
        val (second, i1) = PaymentCode.nextWalletSendAddress(ctx, bob)!!
        assertEquals(1, i1)
        assertNotEquals(first, second)

        // Restoring another identity starts its peers afresh; restoring the backup brings the code back.
        val other = PaymentCode.fromSeed(ByteArray(32) { 7 })
        // restoreIdentity suspends, so it runs inside runBlocking.
        assertEquals(PaymentCode.RestoreOutcome.RESTORED, runBlocking { PaymentCode.restoreIdentity(ctx, other) })
        assertEquals(PaymentCode.encode(other), PaymentCode.myCode(ctx))
        assertFalse(PaymentCode.hasNotified(ctx, bob))
        assertEquals(0, PaymentCode.nextWalletSendAddress(ctx, bob)!!.second)
        assertTrue(PaymentCode.importIdentity(ctx, PaymentCode.parseIdentityKey(backup)!!))
        assertEquals(mine, PaymentCode.myCode(ctx))
        // Getting the same first address as before means the send position starts over at 0 after
        // the import, not at 1.
        assertEquals(first, PaymentCode.nextWalletSendAddress(ctx, bob)!!.first)
    }
}
