package com.dalvitor.pyblock.data.net

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.dalvitor.pyblock.data.model.Stratum
import com.dalvitor.pyblock.data.model.WaviclesStats
import com.dalvitor.pyblock.data.nostr.DMCrypto
import com.dalvitor.pyblock.data.store.PoolDirectory
import com.dalvitor.pyblock.stubs.BackendStandIn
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
        fun start() = BackendStandIn.start()
    }

    private fun doc(s: String) = Json.parseToJsonElement(s)

    @Test
    fun poolStatsLoadIntoTheMiningScreen() = runBlocking {
        BackendStandIn.pool["/api/app/wavicles_stats.php"] =
            doc("""{"ok":true,"chain":"sha256","hashrate":{"pool_ghs":1250000.5},"window":{"identities":7}}""")
        BackendStandIn.pool["/api/app/block_odds.php"] = doc("""{"height":901234,"difficulty":1.2e14}""")
        val stats = mutableStateOf<WaviclesStats?>(null)
        val offline = mutableStateOf(true)
        loadWavicles(stats, offline)
        assertFalse(offline.value)
        assertEquals(1250000.5, stats.value?.hashrate?.poolGhs)
        assertEquals(7, stats.value?.window?.identities)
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
        while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        assertEquals("stratum2+tcp://chirp.pool.example:5554/9auqWEzQDVyd2oe1JVGFLMLHZtCo2FFqZwtKA5gd9xbuEu7PH72",
            Stratum.Pool.CHIRP.url)
        assertEquals("stratum+tcp://car.pool.example:30000", Stratum.Pool.CAROUSEL.url)
        assertEquals(150, Stratum.Pool.CAROUSEL.feeBps)
        assertNull(Stratum.Pool.SV2.url)
    }

    @Test
    fun sealedImageUploadsAndComesBack() = runBlocking {
        val picture = ByteArray(40_000) { (it * 31 % 251).toByte() }
        val sealed = DMCrypto.seal(picture)!!
        val url = ChatMediaRepo.uploadEncrypted(sealed.blob)!!
        assertTrue(url, url.startsWith("https://appsite.example/chat/"))
        // The host holds only the sealed bytes; the key travels in the DM.
        val blob = ChatMediaRepo.fetchEncrypted(url)!!
        assertFalse(blob.contentEquals(picture))
        assertArrayEquals(picture, DMCrypto.open(blob, sealed.key, sealed.nonce, sealed.sha))
        // A URL off the media hosts is never fetched.
        assertNull(ChatMediaRepo.fetchEncrypted(url.replace("appsite.example", "elsewhere.example")))
    }

    @Test
    fun gifUploadTellsUnsupportedFromSent() = runBlocking {
        val gif = "GIF89a".toByteArray() + ByteArray(64)
        val up = ChatMediaRepo.uploadGif(gif)
        assertTrue(up is ChatMediaRepo.GifUpload.Ok)
        assertArrayEquals(gif, ChatMediaRepo.fetchImage((up as ChatMediaRepo.GifUpload.Ok).url))
        assertEquals(ChatMediaRepo.GifUpload.Unsupported, ChatMediaRepo.uploadGif(ByteArray(64) { 1 }))
    }
}
