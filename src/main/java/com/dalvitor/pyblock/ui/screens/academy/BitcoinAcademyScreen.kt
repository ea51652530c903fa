/*
 * Shows a scrolling list of Academy lessons, locks each one by the user's tier, and opens the
 * chosen lesson in a bottom sheet. BitcoinAcademyScreen holds two pieces of state: the open
 * lesson, where null means no sheet, and a map of fetched lesson bodies keyed by lesson id, which
 * it passes to LessonBody. Tapping a locked row asks PaywallBus to show a paywall instead of
 * opening the lesson. LessonBody picks the inline text or the cached text, or starts a ProRepo
 * fetch whose result it writes into the shared map, which recomposes it into the cached branch.
 */
package com.dalvitor.pyblock.ui.screens.academy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.net.ProRepo
import com.dalvitor.pyblock.data.perks.TierGate
import com.dalvitor.pyblock.data.perks.TierRules
import com.dalvitor.pyblock.data.store.EntitlementsStore
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.LockGlyph
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.pro.PaywallBus
import com.dalvitor.pyblock.ui.screens.pro.PaywallContext
import com.dalvitor.pyblock.ui.sha.ShaBottomSheet
import com.dalvitor.pyblock.ui.theme.MarqueeTitle
import com.dalvitor.pyblock.ui.theme.PyBox
import com.dalvitor.pyblock.ui.theme.PyTheme
import com.dalvitor.pyblock.ui.theme.PyType
import com.dalvitor.pyblock.ui.theme.Starfield
import com.dalvitor.pyblock.ui.theme.moduleFrame
import java.util.Locale

@Composable
fun BitcoinAcademyScreen() {
    // Setting a lesson here makes the ShaBottomSheet at the end of this function appear, and
    // dismissing the sheet sets it back to null.
    var open by remember { mutableStateOf<AcademyLesson?>(null) }
    // Lesson bodies fetched on demand are cached here for the session (one load per lesson).
    val remoteBodies = remember { mutableStateMapOf<Int, String>() }
    Box(Modifier.fillMaxSize().background(PyTheme.bg)) {
        Starfield()
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(18.dp)
        ) {
            MarqueeTitle(stringResource(R.string.academy_title))
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.academy_subtitle), color = PyTheme.cyan.copy(alpha = 0.8f),
                style = PyType.mono(12f))
            Spacer(Modifier.height(14.dp))
            // Every user can open Academy; only the lessons above the user's tier are locked,
            // with an upgrade prompt below instead of a whole-screen paywall.
            val tier = EntitlementsStore.tier
            // This flag only controls the upgrade prompt under the list, while each row's lock is
            // worked out on its own from the lesson's premium flag.
            val academyUnlocked = TierGate.ACADEMY.unlocked(tier)
            
            for (lesson in Academy.lessons) {
                val isLocked = TierRules.lessonLocked(lesson.premium, tier)
                // Locked rows get a fainter frame, 0.15 alpha instead of 0.3, and the dim title
                // colour.
                val nodeAlpha = if (isLocked) 0.15f else 0.3f
                val textColor = if (isLocked) PyTheme.primaryDim else PyTheme.primary
                
                Row(
                    Modifier.fillMaxWidth().moduleFrame(PyTheme.primary.copy(alpha = nodeAlpha))
                        .clickableNoRipple {
                            Haptics.select()
                            // The click lambda captures this row's isLocked, so a locked row never
                            // sets open and only raises the Academy paywall.
                            if (isLocked) PaywallBus.present(PaywallContext.gate(TierGate.ACADEMY))
                            else open = lesson
                        }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The id is zero-padded to two digits, so 3 shows as "03". Locale.US keeps
                    // ASCII digits whatever the device locale is.
                    Text(String.format(Locale.US, "%02d", lesson.id), style = PyType.mono(18f), color = PyTheme.primaryDim)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(lesson.title, style = PyType.mono(15f), color = textColor)
                        Text(lesson.summary, style = PyType.mono(11f), color = PyTheme.cyan.copy(alpha = 0.7f))
                    }
                    // Only premium lessons show a marker: a lock glyph while locked, otherwise the
                    // WHALE badge. Non-premium lessons show neither.
                    if (lesson.premium) {
                        if (isLocked) LockGlyph(PyTheme.primaryDim, 13.dp)
                        else Text(
                            "WHALE",
                            modifier = Modifier.background(PyTheme.magenta, PyBox).padding(horizontal = 4.dp, vertical = 1.dp),
                            color = PyTheme.bg,
                            style = PyType.mono(8f, FontWeight.ExtraBold)
                        )
                    }
                    Spacer(Modifier.width(6.dp))
                    // Locked rows show a blank space where open rows show the chevron.
                    Text(if (isLocked) " " else "›", style = PyType.mono(16f), color = PyTheme.primaryDim)
                }
                Spacer(Modifier.height(8.dp))
            }

            // Upgrade prompt while the Academy tier isn't unlocked.
            if (!academyUnlocked) {
                Spacer(Modifier.height(4.dp))
                Text(stringResource(R.string.academy_whale_unlock_cta),
                    color = PyTheme.magenta, style = PyType.mono(11f),
                    modifier = Modifier.clickableNoRipple {
                        Haptics.coin(); PaywallBus.present(PaywallContext.gate(TierGate.ACADEMY))
                    })
            }
        }
    }
    // The sheet is drawn after the Box, so it sits over the whole screen. It renders whichever
    // lesson is held in open.
    open?.let { lesson ->
        ShaBottomSheet(onDismissRequest = { open = null }) {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp)) {
                Text(lesson.summary.uppercase(), color = PyTheme.cyan,
                    style = PyType.mono(11f), letterSpacing = 2.sp)
                Spacer(Modifier.height(6.dp))
                Text(lesson.title, color = PyTheme.primary, style = PyType.mono(24f))
                Spacer(Modifier.height(14.dp))
                // The screen-level map is passed in so a fetched body is still there when the
                // sheet is closed and reopened.
                LessonBody(lesson, remoteBodies)
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/** Lesson column: the inline [AcademyLesson.body] when present, else the on-demand
 *  [ProRepo.lesson] fetch (cached in [remoteBodies]), with a failure message if it returns nothing. */
@Composable
private fun LessonBody(lesson: AcademyLesson, remoteBodies: MutableMap<Int, String>) {
    val inline = lesson.body
    // A non-blank inline body always wins. An empty or whitespace-only body falls through to the
    // cache or a remote fetch.
    if (inline.isNotBlank()) {
        Text(inline, color = PyTheme.cyan.copy(alpha = 0.92f), style = PyType.mono(15f))
        return
    }
    val cached = remoteBodies[lesson.id]
    // A cached body returns here before the LaunchedEffect is reached, so a lesson already fetched
    // is not fetched again.
    if (cached != null) {
        Text(cached, color = PyTheme.cyan.copy(alpha = 0.92f), style = PyType.mono(15f))
        return
    }
    // Not cached → fetch on first open (per lesson, per session).
    val failed = remember(lesson.id) { mutableStateOf(false) }
    // The effect restarts if the lesson id changes and clears the failure flag first. A successful
    // write to remoteBodies recomposes into the cached branch, which leaves this effect.
    LaunchedEffect(lesson.id) {
        failed.value = false
        val body = ProRepo.lesson(lesson.id)
        // A null result only sets the flag. Because the flag is remembered inside the sheet,
        // closing and reopening the sheet starts a new fetch.
        if (body != null) remoteBodies[lesson.id] = body else failed.value = true
    }
    // The spinner stays on screen until the fetch either stores a body or sets the failure flag.
    if (failed.value)
        Text(stringResource(R.string.academy_load_failed), color = PyTheme.danger, style = PyType.mono(13f))
    else
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.height(16.dp), color = PyTheme.primary)
            Spacer(Modifier.width(10.dp))
            Text(stringResource(R.string.academy_loading_lesson), style = PyType.mono(12f), color = PyTheme.primaryDim)
        }
}
