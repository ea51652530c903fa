// JOBS.md rows 6 and 37 (a send held for the mesh while the explorers are unreachable).
package com.dalvitor.pyblock.data.wallet

import android.content.Context
import android.os.Looper
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.mesh.MeshTxOutbox
import com.dalvitor.pyblock.stubs.ChainStandIn
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import com.dalvitor.pyblock.stubs.StandIns
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeshHoldTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Polls until cond holds, failing with the name of what it waited for after 60 s.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Runs the tasks waiting on the main looper, so work posted there moves on while the
            // test thread polls.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun unreachableExplorersHoldTheSendForTheMeshWhenItIsOn() = runBlocking {
        KeystoreStandIn.install()
        // Loaded before newWallet stores any wallet.
        WalletStore.ensureLoaded(ctx)
        ChainStandIn.start()
        val w = newWallet(ctx, "spender")
        val payee = newWallet(ctx, "payee")
        ChainStandIn.fund(w.address, 40_000)
        // Mining confirms the funding coin before the sync starts.
        ChainStandIn.mine()
        WalletSyncManager.scheduleAll(ctx, listOf(w))
        val node = WalletSyncManager.getNode(ctx, w)
        waitFor("the sync") { node.synced && node.balanceSats == 40_000L }
        // No peer and no explorer answers: only the mesh is left.
        WalletSyncManager.stopAll()
        // Both explorer hosts answer 503 from here on.
        for (host in listOf("mempool.space", "blockstream.info")) StandIns.route(host) { MockResponse().setResponseCode(503) }
        val held = try {
            // With the mesh off, the send fails as uncertain, is not held for the mesh, and puts
            // nothing in the outbox.
            Mesh.on = false
            val off = runCatching { node.send(node.previewSend(payee.address, 10_000, 2, false, null, null).psbtB64) }.exceptionOrNull()
            assertTrue(off is PublicBroadcast.UncertainException && off !is PublicBroadcast.HeldForMeshException)
            assertTrue(MeshTxOutbox.entries.value.none { it.txid == (off as PublicBroadcast.UncertainException).txid })
            Mesh.on = true
            // With the mesh on, the same kind of send throws HeldForMeshException; its txid names
            // the outbox entry checked below.
            runCatching { node.send(node.previewSend(payee.address, 10_000, 2, false, null, null).psbtB64) }
                .exceptionOrNull() as PublicBroadcast.HeldForMeshException
        } finally {
            // Runs even if an assertion fails. The mesh is switched off again, and ChainStandIn
            // starts again before the retry below, which needs the explorers to answer.
            Mesh.on = false
            ChainStandIn.start()
        }
        val entry = MeshTxOutbox.entries.value.single { it.txid == held.txid }
        // The entry lists only the payee's address as a destination.
        assertEquals(listOf(payee.address), entry.dests)
        // Once the explorers answer again, the outbox's retry broadcasts it.
        MeshTxOutbox.tick(ctx)
        assertTrue(held.txid in ChainStandIn.broadcasts)
        assertEquals(MeshTxOutbox.State.BROADCAST, MeshTxOutbox.entries.value.single { it.txid == held.txid }.state)
    }
}
