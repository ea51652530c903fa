// JOBS.md row 30: the update offer, from the release the release server announces, at the app's start.
package com.dalvitor.pyblock.ui.screens.update

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.update.AppUpdater
import com.dalvitor.pyblock.createAppComposeRule
import com.dalvitor.pyblock.launchApp
import com.dalvitor.pyblock.stubs.BackendStandIn
import com.dalvitor.pyblock.stubs.KeystoreStandIn
import com.dalvitor.pyblock.stubs.StandIns
import com.dalvitor.pyblock.startStandIns
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateOfferTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIns() {
            startStandIns()
        }
    }

    @get:Rule val compose = createAppComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /** The next test starts from no releases and a download host that has no file. */
    @After
    fun noReleases() {
        synchronized(BackendStandIn.releases) { BackendStandIn.releases.clear() }
        StandIns.route("downloads.example") { MockResponse().setResponseCode(404) }
    }

    private fun release(code: Int, sha: String = "ab".repeat(32), pkg: String? = null) = buildJsonObject {
        put("platform", "android"); put("version_code", code); put("version_name", "${code / 10}.${code % 10}")
        put("min_supported_version_code", 85); put("url", "https://downloads.example:8443/pyblock-$code.apk")
        put("sha256", sha); pkg?.let { put("package", it) }
    }

    private fun has(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aReleaseAboveTheFloorIsOfferedAndNothingInstallsWithoutAVerifiedApk() {
        // The server announces 9.0 (90) and no longer supports builds under 85; this build is 81.
        synchronized(BackendStandIn.releases) {
            BackendStandIn.releases += buildJsonObject {
                put("platform", "android"); put("version_code", 90); put("version_name", "9.0")
                put("min_supported_version_code", 85); put("url", "https://downloads.example:8443/pyblock-90.apk")
                put("sha256", "ab".repeat(32)); put("changelog", "Faster sync")
            }
        }
        launchApp(compose)
        // The start checked the manifest and tried the download; the download host has no such file.
        compose.waitUntil(20_000) { has(ctx.getString(R.string.upd_banner_failed)) }
        compose.onNodeWithText(ctx.getString(R.string.upd_err_server, "HTTP 404")).assertExists()
        // Opening the banner shows the announced release, and the build is told it is below the floor.
        compose.onNodeWithText(ctx.getString(R.string.upd_banner_failed)).performClick()
        compose.waitForIdle()
        compose.onNodeWithText(ctx.getString(R.string.update_version, "9.0") + "  (90)").assertExists()
        compose.onNodeWithText(ctx.getString(R.string.update_unsupported)).assertExists()
        assertEquals(AppUpdater.Reason.SERVER, (AppUpdater.state.value as AppUpdater.State.Failed).reason)
        compose.mainClock.autoAdvance = false
    }

    @Test
    fun aCancelledDownloadStaysCancelledWhenItsRequestAnswersLate() {
        synchronized(BackendStandIn.releases) { BackendStandIn.releases += release(91) }
        StandIns.route("downloads.example") { MockResponse().setResponseCode(404).setHeadersDelay(3, TimeUnit.SECONDS) }
        launchApp(compose)
        compose.waitUntil(20_000) { has(ctx.getString(R.string.upd_cancel)) }
        compose.onNodeWithText(ctx.getString(R.string.upd_cancel)).performClick()
        // The request answers after the cancel; the offer stays in place of its failure.
        Thread.sleep(4_000)
        compose.waitForIdle()
        assertEquals(91, (AppUpdater.state.value as AppUpdater.State.Available).v.latestVersionCode)
        compose.mainClock.autoAdvance = false
    }

    @Test
    fun aDownloadIsCheckedAgainstItsOwnReleaseWhenOnlyTheFallbackAnswersWithAnOlderOne() {
        synchronized(BackendStandIn.releases) {
            BackendStandIn.releases += release(92)
            BackendStandIn.releases += release(88, "cd".repeat(32), ctx.packageName)
        }
        StandIns.route("downloads.example") {
            // Once the file is sent, the primary manifest's release is unusable, so the fallback list answers.
            synchronized(BackendStandIn.releases) { BackendStandIn.releases[0] = release(92, sha = "") }
            MockResponse().setBody("not the release")
        }
        launchApp(compose)
        compose.waitUntil(20_000) { has(ctx.getString(R.string.upd_err_checksum)) }
        assertEquals(92, (AppUpdater.state.value as AppUpdater.State.Failed).v?.latestVersionCode)
        compose.mainClock.autoAdvance = false
    }
}
