// JOBS.md rows 27, 28, 32, 33, 49, 50, 51, 52: the settings console and its pages, opened from the app's start as a user opens it.
package com.dalvitor.pyblock.ui.sha

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.perks.TierGate
import com.dalvitor.pyblock.data.store.DeviceStore
import com.dalvitor.pyblock.data.store.EntitlementsStore
import com.dalvitor.pyblock.data.store.ThemeStore
import com.dalvitor.pyblock.stubs.BackendStandIn
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import com.dalvitor.pyblock.ui.screens.pro.PaywallBus
import com.dalvitor.pyblock.ui.screens.pro.PaywallContext
import com.dalvitor.pyblock.MainActivity
import com.dalvitor.pyblock.createAppComposeRule
import com.dalvitor.pyblock.launchApp
import com.dalvitor.pyblock.push.ChatLaunch
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import android.content.Intent
import androidx.compose.ui.test.performTextClearance
import com.dalvitor.pyblock.data.crypto.PaymentCode
import com.dalvitor.pyblock.data.nostr.Nostr
import android.text.format.Formatter
import androidx.compose.ui.test.assertCountEquals
import androidx.lifecycle.ViewModelProvider
import com.dalvitor.pyblock.data.assistant.AssistantPrefs
import com.dalvitor.pyblock.data.chat.TranslateTarget
import com.dalvitor.pyblock.data.chat.TranslationModels
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.nostr.BackupRelays
import com.dalvitor.pyblock.data.nostr.ChatShred
import com.dalvitor.pyblock.data.nostr.DMArchive
import com.dalvitor.pyblock.data.nostr.GiftWrap
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.stubs.ModelCdnStandIn
import com.dalvitor.pyblock.data.nostr.RelayPeer
import com.dalvitor.pyblock.data.util.Bech32
import com.dalvitor.pyblock.startStandIns
import java.security.Permission
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner

/** The settings console (ShaSettingsHost) and the jobs on its pages, from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsConsoleTest {
    companion object {
        /**
         * forgetDevice runs here as well as after the class, so the first test also starts without
         * credentials left by an earlier class in the same JVM.
         */
        @BeforeClass @JvmStatic
        fun start() {
            startStandIns()
            forgetDevice()
        }

        /**
         * DeviceStore outlives a test class: drop its credentials so the app registers anew; so does the
         * PayNym code the profile republished with the handle cached.
         */
        @AfterClass @JvmStatic
        fun forgetDevice() {
            // set(null, …) with a null receiver works only because the field is static;
            // setAccessible opens the private field to the write.
            DeviceStore::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
            // The cached PayNym code is dropped the same way, so the next start computes it again.
            PaymentCode::class.java.getDeclaredField("cachedCode").apply { isAccessible = true }.set(null, null)
        }
    }

    @get:Rule val compose = createAppComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Assigned only in show(); a test that fails before calling it leaves the field unset, which
     * free() checks.
     */
    private lateinit var app: ActivityScenario<MainActivity>

    @Before
    fun stores() {
        // Installed again before every test, alongside resetting both buses. Those buses are
        // singletons, so a paywall context or an open console from the previous test would
        // otherwise carry over.
        KeystoreStandIn.install()
        PaywallBus.dismiss()
        ShaSettingsBus.close()
    }

    @After
    fun free() {
        // The app's poll loops stay composed: stop the clock before it is closed.
        compose.mainClock.autoAdvance = false
        // The stand-in outlives the class: leave it as other classes expect it.
        BackendStandIn.tier = "free"
        // Refreshing makes EntitlementsStore read the "free" tier just set, rather than keeping a
        // higher one from the test.
        runBlocking { EntitlementsStore.refresh() }
        // Cleared under the same lock the paywall test holds while filling the list.
        synchronized(BackendStandIn.products) { BackendStandIn.products.clear() }
        ShaSettingsBus.close()
        if (::app.isInitialized) app.close()
    }

    /** Starts the app and opens the console as a user does: the wallet tab's SETTINGS, or the chat tab's ⚙. */
    private fun show(fromChat: Boolean = false) {
        if (fromChat) {
            // The extra makes the app start on its chat tab, whose gear is found by a test tag
            // equal to its string.
            app = launchApp(compose, Intent().putExtra(ChatLaunch.EXTRA, true))
            compose.onNodeWithTag(ctx.getString(R.string.chatx_settings)).performClick()
        } else {
            app = launchApp(compose)
            // On the wallet tab the SETTINGS label shows in upper case, so the string is
            // uppercased to match.
            compose.onNodeWithText(ctx.getString(R.string.settings_title).uppercase()).performClick()
        }
        compose.waitForIdle()
        // The console counts as open only through the bus flag, which is checked once the click
        // has settled.
        assertTrue(ShaSettingsBus.open.value)
    }

    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    // The console lies over the tab, whose nodes stay in the tree: the last match is the console's.
    private fun text(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        compose.onAllNodes(hasText(text, substring)).onLast().performScrollTo()

    /**
     * Index rows show page titles in upper case; text() takes the last match and scrolls it into
     * view before the click.
     */
    private fun open(page: Int) = text(ctx.getString(page).uppercase()).performClick()

    /**
     * A getter, so each use queries the tree again and finds the ✕ that is showing at that moment.
     */
    private val close get() = compose.onAllNodes(hasContentDescription(ctx.getString(R.string.sha_page_close))).onLast()

    @Test
    fun consoleOpensEachPageAndClosesPageByPage() {
        show()
        val pages = listOf(
            R.string.shaset_pg_membership, R.string.shaset_pg_security, R.string.shaset_pg_wallet,
            R.string.shaset_pg_chat, R.string.mesh_page_title, R.string.as_page_title,
            R.string.shaset_pg_connection, R.string.section_cat_appearance, R.string.shaset_pg_about,
        )
        for (page in pages) {
            open(page)
            // On a page the index is gone: another page's row no longer shows.
            val other = if (page == R.string.shaset_pg_about) R.string.shaset_pg_membership else R.string.shaset_pg_about
            compose.onNodeWithText(ctx.getString(other).uppercase()).assertDoesNotExist()
            // ✕ leaves the page for the index.
            close.performClick()
            compose.onNodeWithText(ctx.getString(other).uppercase()).assertExists()
        }
        // A ✕ pressed on the index closes the whole console, which the bus flag then reports.
        close.performClick()
        compose.waitForIdle()
        assertEquals(false, ShaSettingsBus.open.value)
    }

    @Test
    fun aPaidPaletteOpensThePaywallUntilTheTierIsWhale() {
        show()
        open(R.string.section_cat_appearance)
        // On the free tier, "Bitcoin" opens the paywall for the THEMES gate and the palette stays
        // "uv".
        text("Bitcoin").performClick()
        assertEquals(PaywallContext.gate(TierGate.THEMES), PaywallBus.ctx.value)
        assertEquals("uv", ThemeStore.effectivePaletteId)

        BackendStandIn.tier = "whale"
        // Once the tier is whale, the same click applies "orange".
        runBlocking { EntitlementsStore.refresh() }
        text("Bitcoin").performClick()
        assertEquals("orange", ThemeStore.effectivePaletteId)
        BackendStandIn.tier = "free"
        runBlocking { EntitlementsStore.refresh() }
        // Back on free, enforce() is given isWhale false and falls back to "uv".
        ThemeStore.enforce(EntitlementsStore.isWhale)
        assertEquals("uv", ThemeStore.effectivePaletteId)
    }

    @Test
    fun aCodeShownOnOneDeviceLinksASecondOne() {
        show()
        open(R.string.shaset_pg_membership)
        text(ctx.getString(R.string.linked_btn_show_code)).performClick()
        waitFor("Code expires in", substring = true)
        // Matches a code such as "AB3-9XZ": three capitals or digits, a dash, then three more.
        val code = Regex("^[A-Z0-9]{3}-[A-Z0-9]{3}$")
        // Gathers the text of every node containing a dash and keeps the first string that matches
        // the code pattern.
        val shown = compose.onAllNodes(hasText("-", substring = true)).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }.first { code.matches(it) }

        // The second device: this app without the first one's credentials.
        (DeviceStore::class.java.getDeclaredField("prefs").apply { isAccessible = true }.get(null) as SharedPreferences)
            .edit().clear().commit()
        text(ctx.getString(R.string.linked_btn_enter_code)).performClick()
        // The code is typed in lower case, so the link has to accept it regardless of case.
        compose.onNode(hasSetTextAction()).performTextInput(shown.lowercase())
        text(ctx.getString(R.string.linked_btn_link)).performClick()
        waitFor(ctx.getString(R.string.linked_status_linked, 2))
        waitFor(ctx.getString(R.string.linked_this_device_suffix).trim(), substring = true)
    }

    @Test
    fun thePaywallShowsThePlansAndAPurchaseStaysUnpaid() {
        synchronized(BackendStandIn.products) {
            BackendStandIn.products.clear()
            // Four plans, each with the id "tier-period" and its tier in upper case as its title;
            // the paywall shows their monthly and yearly prices.
            listOf(Triple("pro", "month", 10_000), Triple("pro", "year", 100_000),
                Triple("whale", "month", 30_000), Triple("whale", "year", 300_000)).forEach { (tier, period, sats) ->
                BackendStandIn.products += buildJsonObject {
                    put("id", "$tier-$period"); put("tier", tier); put("period", period); put("amount_sats", sats); put("title", tier.uppercase())
                }
            }
        }
        show()
        open(R.string.shaset_pg_membership)
        waitFor("10,000 sats/mo")
        text("30,000 sats/mo").assertExists()
        // Twelve months at 10,000 against 100,000 a year: 16 % off (truncated).
        text(ctx.getString(R.string.pro_period_annual_save, 16)).performClick()
        text("100,000 sats/yr").assertExists()
        // "PRO" is the title of the pro plans set above.
        text(ctx.getString(R.string.pro_get_button, "PRO").uppercase()).performClick()
        waitFor(ctx.getString(R.string.pro_waiting_payment))
        // Nothing pays the invoice: the plan stays free after a status poll.
        compose.mainClock.advanceTimeBy(4_000)
        compose.waitForIdle()
        runBlocking { EntitlementsStore.refresh() }
        assertEquals("free", EntitlementsStore.tier)
        text(ctx.getString(R.string.pro_waiting_payment)).assertExists()
    }

    /** Thrown instead of the JVM's exit, so a restart of the app ends only the click. */
    private class Exit : SecurityException()

    /**
     * Clicks [label]'s button, whose job ends in ChatShred.restartApp (it relaunches the app, then exits the
     * process); returns the relaunch.
     */
    private fun clickRestarts(label: String): Intent {
        val started = shadowOf(ctx as android.app.Application)
        /**
         * Each call pops one queued start; draining the queue here means the start read at the end
         * is the relaunch.
         */
        while (started.nextStartedActivity != null) Unit
        /**
         * Every permission is allowed except exit, which throws Exit, so System.exit raised by the
         * click ends only that call instead of the JVM.
         */
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) = throw Exit()
        })
        val exit = try {
            // runCatching keeps whatever the click threw, and the finally block removes the
            // manager even if something else fails.
            runCatching { text(label.uppercase()).performClick(); compose.waitForIdle() }.exceptionOrNull()
        } finally { System.setSecurityManager(null) }
        /**
         * The chain of causes is walked, so Exit is found whether it was thrown directly or
         * wrapped.
         */
        assertTrue(generateSequence(exit) { it.cause }.any { it is Exit })
        return started.nextStartedActivity
    }

    @Test
    fun anImportedKeyBecomesTheChatIdentityAndAMalformedOneIsRefused() {
        show(fromChat = true)
        open(R.string.shaset_pg_chat)
        text(ctx.getString(R.string.cid_use_own).uppercase()).performClick()
        // The key field is the editable node carrying Password semantics.
        val field = compose.onNode(hasSetTextAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.Password))
        // The form can be left before a key is in.
        text(ctx.getString(R.string.cid_cancel).uppercase()).performClick()
        // Cancel removes the form, so the field is no longer in the tree.
        field.assertDoesNotExist()
        text(ctx.getString(R.string.cid_use_own).uppercase()).performClick()
        field.performTextInput("nsec1notakey")
        text(ctx.getString(R.string.cid_check).uppercase()).performClick()
        // A string that starts with "nsec1" but does not decode as a key is refused on check.
        text(ctx.getString(R.string.cid_not_a_key)).assertExists()
        val before = Nostr.identity.value

        // The key's profile on the relay comes along with it.
        val key = ByteArray(32) { (it + 1).toByte() }
        assertTrue(RelayPeer().publish(Nostr.signWith(key, 0, emptyList(), """{"name":"Ann"}""", System.currentTimeMillis() / 1000)))
        field.performTextClearance()
        field.performTextInput(Bech32.encode("nsec", key))
        text(ctx.getString(R.string.cid_check).uppercase()).performClick()
        // The check finds that profile and shows its name.
        waitFor(ctx.getString(R.string.cid_profile_found, "Ann"))
        val restart = clickRestarts(ctx.getString(R.string.cid_switch_restart))
        val now = Nostr.identity.value!!
        assertEquals(Nostr.IdentitySource.IMPORTED, now.source)
        assertEquals(Nostr.pubkeyOf(key), now.pubkey)
        assertNotEquals(before?.pubkey, now.pubkey)
        assertEquals("Ann", Nostr.displayName(ctx))
        // The relaunch clears the task, so the app restarts under the new identity.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // Wiped, so later tests start without the imported identity.
        Nostr.wipeIdentity(ctx)
    }

    @Test
    fun theFreeTierSeesTheUpsellAndAProOneClaimsAHandleAndReleasesIt() {
        show()
        open(R.string.shaset_pg_chat)
        text(ctx.getString(R.string.perk_handle_upsell)).performClick()
        // On the free tier, the upsell opens the paywall for the HANDLE gate.
        assertEquals(PaywallContext.gate(TierGate.HANDLE), PaywallBus.ctx.value)

        BackendStandIn.tier = "pro"
        runBlocking { EntitlementsStore.refresh() }
        close.performClick()
        open(R.string.shaset_pg_chat)
        // The handle is typed with capitals; the backend and the done message both carry it in
        // lower case.
        compose.onNode(hasSetTextAction()).performTextInput("Satoshi_7")
        text(ctx.getString(R.string.perk_claim)).performClick()
        // The done string is expected with "nostrname" replaced by the claimed handle.
        waitFor(ctx.getString(R.string.perk_handle_done).replace("nostrname", "satoshi_7"))
        assertEquals(setOf("satoshi_7"), BackendStandIn.handles.keys)
        text(ctx.getString(R.string.perk_release)).performClick()
        waitFor("released", substring = true)
        assertTrue(BackendStandIn.handles.isEmpty())
    }

    @Test
    fun deletingAllChatDataWipesTheDmsAndRestarts() {
        // The app's view models are made by a factory the first test of the JVM bound to its application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        show(fromChat = true)
        lateinit var client: NostrClient
        app.onActivity { client = ViewModelProvider(it)[NostrClient::class.java] }
        // A gift wrap needs the app's DM pubkey, which is empty until the client has set it up.
        compose.waitUntil(20_000) { client.myDmPubkey.isNotEmpty() }
        val them = Nostr.parseSecret("77".repeat(32))!!
        assertTrue(RelayPeer().publish(GiftWrap.wrap("see you at the meetup", client.myDmPubkey, them, System.currentTimeMillis() / 1000)!!.toThem))
        // The app takes the message in on its main thread, then saves its threads.
        compose.waitUntil(20_000) { shadowOf(android.os.Looper.getMainLooper()).idle(); DMArchive.load(ctx).isNotEmpty() }

        open(R.string.shaset_pg_chat)
        // The row's first click leads to the button of the same label in upper case, which
        // clickRestarts presses to run the delete.
        text(ctx.getString(R.string.set_chat_delete)).performClick()
        val restart = clickRestarts(ctx.getString(R.string.set_chat_delete))
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals(emptyMap<String, Any>(), DMArchive.load(ctx))
        // The delete also drops the chat identity, besides emptying the DM archive.
        assertEquals(null, Nostr.identity.value)
        // Shred and mesh state are reset, so later tests in the JVM do not start wiped.
        ChatShred.resetForTest()
        Mesh.wiped = false
    }

    @Test
    fun theChosenTranslationLanguageIsKept() {
        show()
        open(R.string.shaset_pg_chat)
        text(ctx.getString(R.string.set_tr_target)).performClick()
        // Languages are matched by content description, then scrolled into view.
        compose.onNode(hasContentDescription("Deutsch")).performScrollTo().performClick()
        // The choice is stored as "de".
        assertEquals("de", TranslateTarget.current(ctx))
        close.performClick()
        open(R.string.shaset_pg_chat)
        // Reopening the page shows the saved choice.
        text("Deutsch").assertExists()
        // Reset to null, so later tests see no chosen language.
        TranslateTarget.set(ctx, null)
    }

    @Test
    fun deletedTranslationModelsLeaveNothingOnThePhone() {
        ModelCdnStandIn.start()
        assertEquals(TranslationModels.Outcome.Done, runBlocking { TranslationModels.download(ctx, listOf("en-es")) { _, _ -> } })
        show()
        open(R.string.shaset_pg_chat)
        // The size row uses Formatter's short format of totalBytes, so the same call builds the
        // expected text.
        text(Formatter.formatShortFileSize(ctx, TranslationModels.totalBytes(ctx))).assertExists()
        text(ctx.getString(R.string.set_tr_delete).uppercase()).performClick()
        text(ctx.getString(R.string.set_tr_models_none)).assertExists()
        // After the delete, nothing is left on disk and the total is 0.
        assertEquals(0L, TranslationModels.totalBytes(ctx))
    }

    @Test
    fun theAssistantPageSaysWhyItIsNotReadyAndTheIndexShowsTheShieldSwitch() {
        // The shield was turned off before this start: the console, opened from the wallet tab before the chat
        // tab, loads the saved switch.
        val saved = ctx.getSharedPreferences("pyblock_assistant", Context.MODE_PRIVATE)
        // commit() writes the false value before the app starts.
        saved.edit().putBoolean("shield_rules", false).commit()
        // Resetting loaded makes AssistantPrefs read the saved switch again instead of keeping its
        // values in memory.
        AssistantPrefs::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
        show()
        text(ctx.getString(R.string.as_idx_shield_off)).assertExists()
        open(R.string.as_page_title)
        // The device's model runtime isn't here: the page says so.
        waitFor(ctx.getString(R.string.as_why_device_not_eligible))
        text(ctx.getString(R.string.as_row_shield_rules)).performClick()
        close.performClick()
        text(ctx.getString(R.string.as_idx_shield_on)).assertExists()
        // Toggling the row on the page wrote true back to the same preferences.
        assertEquals(true, saved.getBoolean("shield_rules", false))
    }

    @Test
    fun aMalformedBackupRelayIsRefused() {
        show()
        open(R.string.shaset_pg_connection)
        val field = compose.onAllNodes(hasSetTextAction()).onLast()
        field.performTextClearance()
        field.performTextInput("wss://relay.example.org\nrelay.example.net\nwss://nodot")
        close.performClick()
        open(R.string.shaset_pg_connection)
        // The saved list holds just the first URL after the page is left and reopened.
        assertEquals(listOf("wss://relay.example.org"), BackupRelays.urls(ctx))
        text("wss://relay.example.org").assertExists()
        compose.onAllNodes(hasText("relay.example.net", substring = true)).assertCountEquals(0)
        // Restores the defaults for later tests.
        BackupRelays.setUrls(ctx, BackupRelays.DEFAULTS)
    }
}
