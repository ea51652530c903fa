package com.dalvitor.pyblock.data.net

import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import com.dalvitor.pyblock.data.store.DeviceStore
import com.dalvitor.pyblock.data.store.EntitlementsStore
import java.io.File
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import org.robolectric.shadows.ShadowNetwork
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.dalvitor.pyblock.data.model.Stratum
import com.dalvitor.pyblock.data.model.WaviclesStats
import com.dalvitor.pyblock.data.nostr.DMCrypto
import com.dalvitor.pyblock.data.store.PoolDirectory
import com.dalvitor.pyblock.stubs.BackendStandIn
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import com.dalvitor.pyblock.ui.screens.mining.ShaChainInfo
import com.dalvitor.pyblock.ui.screens.mining.loadWavicles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The backend jobs through the app's own clients, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackendJobsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun start() {
            KeystoreStandIn.install()
            BackendStandIn.start()
            forgetDevice()
        }

        /** DeviceStore outlives a test class; each class starts (and leaves) it without credentials. */
        @AfterClass @JvmStatic
        fun forgetDevice() {
            // Nulling the static prefs field by reflection leaves DeviceStore uninitialised, so
            // every test that needs credentials calls DeviceStore.init(ctx) first.
            DeviceStore::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        }
    }

    private fun doc(s: String) = Json.parseToJsonElement(s)

    @Test
    fun poolStatsLoadIntoTheMiningScreen() = runBlocking {
        // Both endpoints are seeded. The stats fill the screen state, and the block-odds height is
        // checked through ShaChainInfo.tip.
        BackendStandIn.pool["/api/app/wavicles_stats.php"] =
            doc("""{"ok":true,"chain":"sha256","hashrate":{"pool_ghs":1250000.5},"window":{"identities":7}}""")
        BackendStandIn.pool["/api/app/block_odds.php"] = doc("""{"height":901234,"difficulty":1.2e14}""")
        val stats = mutableStateOf<WaviclesStats?>(null)
        val offline = mutableStateOf(true)
        // loadWavicles writes into both holders. offline starts true, so reading false afterwards
        // proves the load succeeded.
        loadWavicles(stats, offline)
        assertFalse(offline.value)
        assertEquals(1250000.5, stats.value?.hashrate?.poolGhs)
        assertEquals(7, stats.value?.window?.identities)
        // The height 901234 from block_odds becomes the chain tip.
        assertEquals(901234, ShaChainInfo.tip.value)

        // Stats for another chain are not shown: the section reads offline and keeps what it had.
        BackendStandIn.pool["/api/app/wavicles_stats.php"] = doc("""{"ok":true,"chain":"scrypt"}""")
        loadWavicles(stats, offline)
        assertTrue(offline.value)
        assertEquals(1250000.5, stats.value?.hashrate?.poolGhs)
    }

    @Test
    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    fun poolDirectoryGivesTheStratumUrls() {
        synchronized(BackendStandIn.directory) {
            BackendStandIn.directory += doc("""{"pool":"chirp","kind":"sv2","host":"chirp.pool.example","port":5554,
                "protocol":"sv2","authority_pubkey":"9auqWEzQDVyd2oe1JVGFLMLHZtCo2FFqZwtKA5gd9xbuEu7PH72"}""") as JsonObject
            BackendStandIn.directory += doc("""{"pool":"carousel","kind":"asic","host":"car.pool.example","port":30000,
                "split":{"supplier_bps":50,"pool_bps":100}}""") as JsonObject
        }
        // refresh() publishes on the main thread, which is this one: keep its looper running.
        val job = GlobalScope.launch(Dispatchers.IO) { PoolDirectory.refresh(force = true) }
        // Queued main-thread work runs only when this loop idles the main looper. It checks every
        // 5 ms until the IO job completes.
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        // An sv2 row becomes a stratum2+tcp URL built from host, port and authority key.
        assertEquals("stratum2+tcp://chirp.pool.example:5554/9auqWEzQDVyd2oe1JVGFLMLHZtCo2FFqZwtKA5gd9xbuEu7PH72",
            Stratum.Pool.CHIRP.url)
        // An asic row becomes plain stratum+tcp with host and port only.
        assertEquals("stratum+tcp://car.pool.example:30000", Stratum.Pool.CAROUSEL.url)
        // The fee is the sum of the split: 50 supplier bps plus 100 pool bps gives 150.
        assertEquals(150, Stratum.Pool.CAROUSEL.feeBps)
        // No directory row names this pool, so its url stays null.
        assertNull(Stratum.Pool.SV2.url)
    }

    @Test
    fun sealedImageUploadsAndComesBack() = runBlocking {
        // 40,000 bytes of a varying pattern (index times 31 mod 251), so a blob equal to the input
        // would be caught below.
        val picture = ByteArray(40_000) { (it * 31 % 251).toByte() }
        val sealed = DMCrypto.seal(picture)!!
        // The upload returns the media URL or null; the !! fails the test on null.
        val url = ChatMediaRepo.uploadEncrypted(sealed.blob)!!
        assertTrue(url, url.startsWith("https://appsite.example/chat/"))
        // The host holds only the sealed bytes; the key travels in the DM.
        val blob = ChatMediaRepo.fetchEncrypted(url)!!
        assertFalse(blob.contentEquals(picture))
        // Opening the fetched blob with the key, nonce and sha kept from seal must give back the
        // exact picture.
        assertArrayEquals(picture, DMCrypto.open(blob, sealed.key, sealed.nonce, sealed.sha))
        // A URL off the media hosts is never fetched.
        assertNull(ChatMediaRepo.fetchEncrypted(url.replace("appsite.example", "elsewhere.example")))
    }

    @Test
    fun gifUploadTellsUnsupportedFromSent() = runBlocking {
        // A GIF89a header followed by 64 zero bytes. The later call passes 64 bytes of 1 with no
        // header, and expects Unsupported.
        val gif = "GIF89a".toByteArray() + ByteArray(64)
        val up = ChatMediaRepo.uploadGif(gif)
        assertTrue(up is ChatMediaRepo.GifUpload.Ok)
        // The Ok result's URL must serve back the same bytes that were uploaded.
        assertArrayEquals(gif, ChatMediaRepo.fetchImage((up as ChatMediaRepo.GifUpload.Ok).url))
        assertEquals(ChatMediaRepo.GifUpload.Unsupported, ChatMediaRepo.uploadGif(ByteArray(64) { 1 }))
    }

    /**
     * The application context, used for stores, files and system services.
     */
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /** Waits up to 10 s for [done]. */
    private fun await(what: String, done: () -> Boolean) {
        // Polls every 20 ms. done is checked before the clock, so a condition already true returns
        // at once. After the deadline, the assertion fails with the label.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun order(id: String) = doc("""{"id":"$id","port":30000,"status":"active","total_sats":50000,"hashrate_phs":1.5}""") as JsonObject

    @Test
    fun ordersByDeviceAreSignedAndABadSignatureIsRefused() = runBlocking {
        DeviceStore.init(ctx)
        val creds = DeviceStore.credentials()!!
        BackendStandIn.ordersByDevice[creds.first] = mutableListOf(order("a1b2c3d4e5"))
        val r = OrdersRepo.ordersByDevice()
        assertTrue(r.ok)
        assertEquals(listOf("a1b2c3d4e5"), r.orders.map { it.id })

        // A request signed with another secret is refused.
        val url = "https://orders-host.example:8443/api/app/orders_by_device.php"
        // send builds the request from the lambda and returns the status code with a body; the
        // body is ignored here.
        val (code, _) = SignedHttp.send {
            // The real device id is paired with a wrong secret, so the HMAC does not match and the
            // server answers 403.
            HmacSigner.attach(Request.Builder().url(url).get(), "GET", "/api/app/orders_by_device.php", null,
                creds.first to "not-the-secret").build()
        }
        assertEquals(403, code)

        // The server no longer knows this device: the 403 makes the app register again, and the
        // orders of the new id come back.
        BackendStandIn.devices.remove(creds.first)
        val again = OrdersRepo.ordersByDevice()
        assertTrue(again.ok)
        // Credentials after re-registering must carry a new id, and the old pair must be kept in
        // previous().
        val fresh = DeviceStore.credentials()!!
        assertTrue(fresh.first != creds.first)
        assertTrue(creds in DeviceStore.previous())
    }

    @Test
    fun entitlementsStayOnTheFreeTier() = runBlocking {
        DeviceStore.init(ctx)
        EntitlementsStore.init(ctx)
        // refresh returns true once the tier has been read from the server.
        assertTrue(EntitlementsStore.refresh())
        assertTrue(EntitlementsStore.tierKnown)
        assertEquals("free", EntitlementsStore.tier)
        assertFalse(EntitlementsStore.isPro)

        // A plan can be ordered, but its invoice never confirms and the tier stays free.
        synchronized(BackendStandIn.products) {
            BackendStandIn.products += doc("""{"id":"pro_month","tier":"pro","period":"month","amount_sats":21000}""") as JsonObject
        }
        // single() fails the test unless exactly one product is listed.
        val plan = ProRepo.products()!!.single()
        val invoice = ProRepo.invoice(plan.id)!!
        assertTrue(invoice.ok)
        assertEquals("pending", ProRepo.purchaseStatus(invoice.id)?.status)
        assertTrue(EntitlementsStore.refresh())
        assertEquals("free", EntitlementsStore.tier)
        // Premium lessons stay closed to the free tier.
        BackendStandIn.lessons[7] = "Whale lesson"
        assertNull(ProRepo.lesson(7))
    }

    @Test
    fun aLinkCodeLinksASecondDeviceThatCanUnlink() = runBlocking {
        DeviceStore.init(ctx)
        val first = DeviceStore.credentials()!!
        // linkStart is called as the first device and returns a code with a positive lifetime.
        val start = ProRepo.linkStart()!!
        assertTrue(start.ok)
        assertTrue(start.expiresIn > 0)

        // This install becomes a second device, which types the code.
        val second = DeviceStore.credentials(force = true)!!
        val claim = ProRepo.linkClaim(start.code!!)!!
        assertTrue(claim.ok)
        assertEquals(2, claim.devices)
        val group = ProRepo.accountStatus()!!
        assertTrue(group.linked)
        // The anchor of the group is the first device, and only the second is flagged as this
        // device.
        assertEquals(first.first, group.anchorId)
        assertEquals(listOf(second.first), group.devices.filter { it.thisDevice }.map { it.id })
        // A code is good once.
        assertFalse(ProRepo.linkClaim(start.code!!)!!.ok)

        // The owner can't be taken out; this device can leave.
        assertFalse(ProRepo.unlinkDevice(first.first)!!.ok)
        // A null id unlinks the calling device itself.
        assertTrue(ProRepo.unlinkDevice(null)!!.ok)
        assertFalse(ProRepo.accountStatus()!!.linked)
    }

    @Test
    fun aReportMadeOfflineIsSentWhenTheNetworkComesBack() {
        DeviceStore.init(ctx)
        runBlocking { DeviceStore.credentials() }
        // Requests fail while offline. The finally block restores the flag even if an assertion
        // throws, so later tests see a working backend.
        BackendStandIn.online = false
        try {
            // An app started by an earlier test class bound the outbox to its context: bind it to this one.
            ModerationOutbox::class.java.getDeclaredField("queue").apply { isAccessible = true }.set(null, null)
            ModerationOutbox.init(ctx)
            // Arguments are the report kind, a 64-hex subject and a message id.
            ModerationOutbox.submit("scam", "ab".repeat(32), "msg-1")
            // The try failed and the report waits on disk.
            val file = File(ctx.filesDir, "moderation_outbox.json")
            // The outbox keeps its queue in this file; "tries":1 shows one failed attempt was
            // recorded.
            await("the failed try") { file.exists() && file.readText().contains("\"tries\":1") }
            assertEquals(1, ModerationOutbox.waiting)
            assertTrue(BackendStandIn.reports.isEmpty())
        } finally {
            BackendStandIn.online = true
        }
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // Calls onAvailable on every registered network callback, standing in for the network
        // coming back. This is the only trigger given for the retry.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        await("the report to go out") { ModerationOutbox.waiting == 0 }
        // single() asserts exactly one report arrived, so the retry did not send a duplicate.
        val (_, report) = BackendStandIn.reports.single()
        assertEquals("scam", report["kind"]?.jsonPrimitive?.content)
        assertEquals("msg-1", report["message_id"]?.jsonPrimitive?.content)
    }
}
