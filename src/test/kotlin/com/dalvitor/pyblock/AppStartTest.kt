// JOBS.md row 1 (app shell) and the start-up duties: the app starts in its host and shows its first screen.
package com.dalvitor.pyblock

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalvitor.pyblock.push.ChatLaunch
import com.dalvitor.pyblock.stubs.BackendStandIn
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import com.dalvitor.pyblock.stubs.NostrRelay
import com.dalvitor.pyblock.ui.screens.vault.VaultConfirm
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Launches [MainActivity] as the launcher does and prints what its first screen shows (the Compose semantics tree
 * as text): `mvn -B test -Dtest=AppStartTest`. Other tests start the app with [launchApp].
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    companion object {
        /** The stand-ins the first screen talks to: the backend (entitlements) and the nostr relay. */
        @BeforeClass @JvmStatic
        fun standIns() = startStandIns()
    }

    @get:Rule val ui = createEmptyComposeRule()

    @Test
    fun startsOnTheWalletTab() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        launchApp(ui)
        println(ui.onRoot(useUnmergedTree = true).printToString())
        // The wallet tab (its first screen depends on the wallets an earlier test left) under the tab bar.
        listOf("Wallet", "Chat", "Mining").forEach { ui.onNodeWithContentDescription(it).assertExists() }
        // The start bound the vault's hooks to the device: spending is not refused on a secured one.
        assertTrue(VaultConfirm.deviceSecure())
    }

    @Test
    fun aChatNotificationOpensTheChatTab() {
        launchApp(ui, Intent().putExtra(ChatLaunch.EXTRA, true))
        ui.onNodeWithText("+ Message").assertExists()
    }
}

/** Starts the stand-ins the app talks to from its first screen: the keystore, the backend and the nostr relay. */
fun startStandIns() {
    KeystoreStandIn.install()
    BackendStandIn.start()
    NostrRelay().serve("relay.example")
}

/** Starts [MainActivity] with [extras] as the launcher (or a notification) does, past the boot sweep. */
fun launchApp(ui: androidx.compose.ui.test.junit4.ComposeTestRule, extras: Intent = Intent()): ActivityScenario<MainActivity> {
    val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtras(extras)
    return ActivityScenario.launch<MainActivity>(intent).also {
        ui.mainClock.advanceTimeBy(5_000)
        ui.waitForIdle()
    }
}

/**
 * The compose rule for [launchApp]: the app's effects (LaunchedEffect, rememberCoroutineScope) resume on the main
 * thread, as the app's AndroidUiDispatcher has them do, and the rule is idle only once what they were handed has run.
 * Under the default rule they resume on whichever thread ended the suspension (an IO worker after
 * `withContext(Dispatchers.IO)`), so screens wrote their state there and the rule applied those snapshot changes there
 * while the main thread laid out ("Detected multithreaded access to SnapshotStateObserver").
 */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
fun createAppComposeRule(): androidx.compose.ui.test.junit4.ComposeTestRule {
    val main = kotlinx.coroutines.test.StandardTestDispatcher()
    // Robolectric's idle loop runs the main thread's queue until the registered resources are idle: the effects'
    // queue joins it (one rule, hence one queue, per test).
    val registry = androidx.test.espresso.IdlingRegistry.getInstance()
    registry.resources.filterIsInstance<EffectQueue>().forEach { registry.unregister(it) }
    registry.register(EffectQueue(main.scheduler))
    return androidx.compose.ui.test.junit4.createEmptyComposeRule(main)
}

/** The app's effects dispatched to the main thread: idle once they have run. */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
private class EffectQueue(private val scheduler: kotlinx.coroutines.test.TestCoroutineScheduler) : androidx.test.espresso.IdlingResource {
    override fun getName() = "app effects"
    override fun isIdleNow(): Boolean = true.also { scheduler.runCurrent() }
    override fun registerIdleTransitionCallback(callback: androidx.test.espresso.IdlingResource.ResourceCallback?) = Unit
}
