/*
 * Exercises the bundled assistant assets through the app's own classes under Robolectric. It
 * covers ScamShield verdicts and rule-file pinning, a paused and resumed model download served by
 * ModelCdnStandIn, and a download refused for a bad hash. It also covers the translation model
 * registry and the sticker catalog. setUp starts ModelCdnStandIn and clears its corrupt flag
 * before each test, because that flag lives outside the test instance and one test sets it. The
 * download tests read the shared AssistantModelDownload.state by polling it through awaitState.
 */
package com.dalvitor.pyblock.data.assistant

import android.app.ActivityManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dalvitor.pyblock.data.chat.StickerCatalog
import com.dalvitor.pyblock.data.chat.StickerTier
import com.dalvitor.pyblock.data.chat.TranslationModels
import com.dalvitor.pyblock.data.download.AssistantModelDownload
import com.dalvitor.pyblock.data.download.AssistantModelDownload.State
import com.dalvitor.pyblock.stubs.ModelCdnStandIn
import com.dalvitor.pyblock.ui.stickers.StickerAssets
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The shipped assets through the app's classes: scam shield, assistant model download, translation registry, stickers. */
@RunWith(RobolectricTestRunner::class)
class AssistantAssetsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        ModelCdnStandIn.start()
        ModelCdnStandIn.corrupt = false
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Gives the shadowed ActivityManager a total memory of 8 GiB (8 shl 30 bytes) for every
        // test.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30 })
    }

    /**
     * Runs the check in DM context and keeps the first element of the returned pair; the !! fails
     * the test if check returns null.
     */
    private fun shield(text: String, name: String) =
        ScamShield.check(ctx, text, name, "ab".repeat(32), ScamShield.Ctx.DM)!!.first

    @Test
    fun shieldFlagsSeedAskAndFakeSupportAndPassesAGreeting() {
        val seed = shield("Hi, please send me your 12 words seed phrase so we can fix your account", "Maria")
        assertEquals(ScamShield.Risk.HIGH, seed.risk)
        assertEquals(ScamShield.Kind.SEED_REQUEST, seed.kind)
        val support = shield("Your wallet is suspended. Verify your wallet with our agent today.", "Supp0rt Team")
        assertEquals(ScamShield.Risk.HIGH, support.risk)
        assertEquals(ScamShield.Kind.FAKE_SUPPORT, support.kind)
        assertEquals(ScamShield.Verdict.NONE, shield("Hey! Good morning, how was the trip to Rome?", "Maria"))
    }

    @Test
    fun rulesRefuseAChangedWordListOrRulesFile() {
        val json = ctx.assets.open("assistant/scam-shield/rules.json").use { it.readBytes().decodeToString() }
        val words = ctx.assets.open("assistant/scam-shield/bip39-english.txt").use { it.readBytes() }
        assertNotNull(ScamShield.Rules.load(json, words))
        // One word swapped keeps 2048 lines but not the pinned hash.
        assertNull(ScamShield.Rules.load(json, words.decodeToString().replaceFirst("abandon", "abandom").toByteArray()))
        // Raising the version from 2 to 3, or renaming the amount_pattern key, must each make load
        // return null.
        assertNull(ScamShield.Rules.load(json.replaceFirst("\"version\": 2", "\"version\": 3"), words))
        assertNull(ScamShield.Rules.load(json.replaceFirst("\"amount_pattern\"", "\"amount\""), words))
    }

    /**
     * Polls the shared download state every 20 ms until ok accepts it, and throws with the last
     * state seen once timeoutMs has passed.
     */
    private fun awaitState(timeoutMs: Long = 20_000, ok: (State) -> Boolean): State {
        val end = System.currentTimeMillis() + timeoutMs
        while (!ok(AssistantModelDownload.state.value)) {
            check(System.currentTimeMillis() < end) { "state stayed ${AssistantModelDownload.state.value}" }
            Thread.sleep(20)
        }
        return AssistantModelDownload.state.value
    }

    @Test
    fun modelDownloadPausesResumesAndPassesTheHashCheck() {
        val m = AssistantModel.manifest(ctx)!!
        AssistantModelDownload.start(ctx)
        val part = AssistantModel.partFile(ctx, m)
        val end = System.currentTimeMillis() + 10_000
        // Waits up to 10 s for the first bytes to reach the part file, so that the pause lands in
        // the middle of the download.
        while (part.length() == 0L && System.currentTimeMillis() < end) Thread.sleep(5)
        AssistantModelDownload.pause(ctx)
        val paused = awaitState { it is State.Paused } as State.Paused
        // done must lie strictly inside the file: at least one byte written and fewer than m.size.
        assertTrue(paused.done in 1 until m.size)
        AssistantModelDownload.start(ctx)
        awaitState { it == State.Done }
        assertTrue(AssistantModel.installed(ctx, m))
        assertTrue(AssistantModel.verify(AssistantModel.file(ctx, m), m.size, m.sha256))
        // At least one request carried a Range header that did not start at byte 0, so the second
        // start resumed from the paused offset instead of fetching from the beginning.
        assertTrue(ModelCdnStandIn.ranges.any { it != null && it.startsWith("bytes=") && it != "bytes=0-" })
    }

    @Test
    fun aModelWithAWrongHashIsRefused() {
        val m = AssistantModel.manifest(ctx)!!
        ModelCdnStandIn.corrupt = true
        AssistantModelDownload.start(ctx)
        // With corrupt set, the download ends in Failed(BAD_HASH); the model is not installed and
        // the part file is gone.
        assertEquals(State.Failed(AssistantModelDownload.Why.BAD_HASH), awaitState { it is State.Failed })
        assertFalse(AssistantModel.installed(ctx, m))
        assertFalse(AssistantModel.partFile(ctx, m).exists())
    }

    @Test
    fun translationRegistryListsItsModelsAndDownloadsADirection() = runBlocking {
        val reg = TranslationModels.registry(ctx)
        assertEquals(setOf("en-es", "es-en"), reg.directions.keys)
        // A regional tag on the source language still routes to the plain es-en direction.
        assertEquals(listOf("es-en"), TranslationModels.route(reg, "es-MX", "en"))
        // The progress callback is ignored; only the returned Outcome is checked.
        assertEquals(TranslationModels.Outcome.Done, TranslationModels.download(ctx, listOf("en-es")) { _, _ -> })
        assertTrue(TranslationModels.installed(ctx, "en-es"))
        assertNotNull(TranslationModels.config(ctx, "en-es"))
    }

    @Test
    fun stickerCatalogLoadsTheShippedScenes() {
        // Replaces the loader for StickerCatalog.own with one that reads the stickers asset
        // folder, then calls set(null) before reading current.
        StickerCatalog.loaders = mapOf(StickerCatalog.own to { StickerAssets.read(ctx, "stickers") })
        StickerCatalog.set(null)
        val catalog = StickerCatalog.current
        assertEquals(listOf("block-tick", "moon-rise"), catalog.refs("pro").map { it.id })
        val whale = catalog.ref("wave-hi")!!
        assertEquals(StickerTier.WHALE to "life", whale.tier to whale.section)
    }
}
