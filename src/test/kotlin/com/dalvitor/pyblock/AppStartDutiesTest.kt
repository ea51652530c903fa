// JOBS.md row 1 (app shell), and the work the start hands to the system: EphemeralSweep's
// job and the moderation outbox.
package com.dalvitor.pyblock

import android.Manifest
import android.app.Application
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.net.ConnectivityManager
import android.view.WindowManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.dalvitor.pyblock.data.diag.moderationDiag
import com.dalvitor.pyblock.data.net.ModerationOutbox
import com.dalvitor.pyblock.data.nostr.EphemeralSweep
import com.dalvitor.pyblock.data.store.ThemeStore
import com.dalvitor.pyblock.stubs.BackendStandIn
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import com.dalvitor.pyblock.ui.sha.ShaBanner
import java.io.File
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the app's start sets going, seen from a launched [MainActivity]. */
@RunWith(RobolectricTestRunner::class)
class AppStartDutiesTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIns() {
            KeystoreStandIn.install()
            BackendStandIn.start()
        }
    }

    private val app: Application = ApplicationProvider.getApplicationContext()

    /** The device before the app starts: a paid palette chosen earlier. */
    private val device = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // commit() writes synchronously, so the gold palette is stored before the activity
                // starts and reads it.
                app.getSharedPreferences("pyblock_theme", 0).edit().putString("palette", "gold").commit()
                // The outbox outlives a test class; this start makes its own.
                ModerationOutbox::class.java.getDeclaredField("queue").apply { isAccessible = true }.set(null, null)
                base.evaluate()
            }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * device is the outer rule, so the palette and outbox reset happen before the compose rule
     * launches MainActivity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(device).around(compose)

    /** The clock moves only while a test waits (the screens poll on timers), 50 ms a look. */
    private fun until(cond: () -> Boolean) {
        // With autoAdvance off, Compose time moves only in these 50 ms steps; waitUntil fails if
        // cond stays false for 20,000 ms.
        compose.mainClock.autoAdvance = false
        compose.waitUntil(20_000) { compose.mainClock.advanceTimeBy(50); cond() }
    }

    private fun waitFor(text: String) = until { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        // Several nodes can match, so the first clickable one gets the click.
        until { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun miningTab() =
        compose.onNode(hasContentDescription("Mining") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

    @Test
    fun shellDropsAPaidPaletteOnTheFreeTierAndShowsABannerForTwoSeconds() {
        // The tier answer comes from the backend at start: free, so the paid palette goes.
        until { ThemeStore.effectivePaletteId == "uv" }
        // The dropped palette is written back to the preferences, not only reflected in
        // ThemeStore.
        assertEquals("uv", app.getSharedPreferences("pyblock_theme", 0).getString("palette", null))
        ShaBanner.show("Saved to the vault")
        waitFor("Saved to the vault")
        // The banner must disappear again; at 50 ms a step, two seconds of app time take about 40
        // looks.
        until { compose.onAllNodes(hasText("Saved to the vault")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun startSchedulesTheEphemeralSweepWhoseJobDeletesStaleVoiceFiles() {
        // getPendingJob returns null when nothing is scheduled under that id, and the !! then
        // fails the test.
        val job = app.getSystemService(JobScheduler::class.java)!!.getPendingJob(EphemeralSweep.JOB_ID)!!
        assertTrue(job.isPeriodic)
        assertEquals(Manifest.permission.BIND_JOB_SERVICE, app.packageManager.getServiceInfo(job.service, 0).permission)
        val stale = File(app.noBackupFilesDir, "voice-1.m4a").apply { writeText("a") }
        // 20 × 60,000 ms makes the file twenty minutes old, while voice-2 keeps the current time.
        stale.setLastModified(System.currentTimeMillis() - 20 * 60_000)
        val fresh = File(app.noBackupFilesDir, "voice-2.m4a").apply { writeText("b") }
        // The service class is taken from the scheduled job itself, so the test runs the class
        // actually registered.
        val service = Robolectric.setupService(Class.forName(job.service.className).asSubclass(EphemeralSweep.Job::class.java))
        // JobParameters has no public constructor: the system builds it; here every argument is empty.
        val make = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
        // Each primitive parameter gets its zero value, since null cannot fill a primitive; every
        // other type gets null.
        val params = make.newInstance(*make.parameterTypes.map { t ->
            when (t) { Int::class.java -> 0; Boolean::class.java -> false; Long::class.java -> 0L; else -> null }
        }.toTypedArray()) as JobParameters
        // true from onStartJob means the work goes on after the call returns, hence the wait for
        // the stale file to go.
        assertTrue(service.onStartJob(params))
        until { !stale.exists() }
        assertTrue(fresh.exists())
    }

    @Test
    fun aModerationReportWaitsOfflineAndGoesOutWhenTheNetworkComesBack() {
        BackendStandIn.online = false
        try {
            // "ab" repeated 32 times gives a 64-character hex target, checked again once the
            // report is sent.
            ModerationOutbox.submit("spam", "ab".repeat(32), "m1")
            until { moderationDiag.lines().any { "next try in" in it } }
            assertEquals(1, ModerationOutbox.waiting)
        } finally {
            // Restored in finally so that a failed assertion does not leave the backend offline
            // for later tests.
            BackendStandIn.online = true
        }
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Calls onAvailable on every registered network callback, as the system does when a
        // network returns.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        until { ModerationOutbox.waiting == 0 }
        // single fails unless exactly one sent report carries message_id m1.
        val sent = BackendStandIn.reports.map { it.second }.single { it["message_id"]?.jsonPrimitive?.content == "m1" }
        assertEquals("ab".repeat(32), sent["target"]?.jsonPrimitive?.content)
        // Cleared so reports from this test do not count in later ones.
        BackendStandIn.reports.clear()
    }
}
