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
import com.dalvitor.pyblock.startStandIns
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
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
}
