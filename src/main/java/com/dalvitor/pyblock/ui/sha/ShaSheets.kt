/*
 * Provides two overlay composables: a modal bottom sheet drawn inside a full-screen dialog, and a
 * top banner that shows a message from the shared ShaBanner.current pair and then hides it. The
 * sheet puts a dimmed scrim behind a bottom-aligned panel, and tapping the scrim calls
 * onDismissRequest. The banner host reads the pair's second value as its text and uses the first
 * value to decide whether its two-second clearing timer still applies.
 */
package com.dalvitor.pyblock.ui.sha

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.theme.PyBox

import kotlinx.coroutines.delay

/** 底部面板 — 遮罩 + 底部居中容器。 */
@Composable
fun ShaBottomSheet(
    onDismissRequest: () -> Unit,
    containerColor: Color = Sha.pp,
    handleColor: Color = Sha.bg,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The context and configuration are read outside the Dialog and passed back in at the provider
    // below, so the sheet content sees the caller's values.
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // With usePlatformDefaultWidth off, the scrim can span the whole screen. With
    // decorFitsSystemWindows off, system insets are left to the padding modifiers below.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        CompositionLocalProvider(
            LocalContext provides context,
            LocalConfiguration provides configuration,
        ) {
            // The background and click handler come before the inset paddings, so the scrim also
            // covers the status bar area. maxHeight is measured after status-bar and IME padding,
            // so with 800dp left the sheet is capped at 752dp.
            BoxWithConstraints(
                Modifier.fillMaxSize().background(Color.Black.copy(0.55f))
                    .clickableNoRipple(onClick = onDismissRequest)
                    .statusBarsPadding().imePadding(),
                contentAlignment = Alignment.BottomCenter,   // 贴底
                propagateMinConstraints = false,
            ) {
                // navigationBarsPadding comes after the background and border, so the container
                // color extends under the navigation bar while the content is kept above it.
                Column(
                    Modifier.fillMaxWidth()
                        .heightIn(max = maxHeight * 0.94f)      // 最高 94%
                        .background(containerColor, PyBox)
                        .border(1.dp, Sha.line2.copy(0.9f), PyBox)
                        .clickableNoRipple {}                   // 拦截点击不外穿到遮罩
                        .navigationBarsPadding(),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // A full-width 2dp strip in handleColor sits at the top edge, before the
                    // caller's content.
                    Box(Modifier.fillMaxWidth().height(2.dp).background(handleColor.copy(0.85f)))
                    Spacer(Modifier.height(6.dp))
                    content()
                }
            }
        }
    }
}

// ══════════════════════════════════════════════════════════════════════
// 顶部 banner host
// ══════════════════════════════════════════════════════════════════════

@Composable
fun ShaBannerHost() {
    val pair = ShaBanner.current
    // The effect restarts only when first changes. A new banner with a different first gets a full
    // two seconds. Re-posting the same first with new text does not reset the timer.
    LaunchedEffect(pair?.first) {                       // 2 秒后清除（仅当仍是同一条）
        pair?.let {
            delay(2000)
            if (ShaBanner.current?.first == it.first) ShaBanner.current = null
        }
    }
    // The banner is placed 8dp below the status bar, centred horizontally.
    Box(Modifier.fillMaxWidth().statusBarsPadding().padding(top = 8.dp), contentAlignment = Alignment.TopCenter) {
        // While the exit animation runs, pair is already null, so the row is still drawn until the
        // fade and slide finish.
        AnimatedVisibility(
            visible = pair != null,
            enter = fadeIn() + slideInVertically(initialOffsetY = { -it }),   // 自顶滑入
            exit = fadeOut() + slideOutVertically(targetOffsetY = { -it }),
        ) {
            Row(
                Modifier.padding(horizontal = 16.dp)
                    .background(Sha.bg, PyBox)
                    .border(1.dp, Sha.pp.copy(0.7f), PyBox)
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 3dp by 12dp accent bar in Sha.pp sits before the text.
                Box(Modifier.width(3.dp).height(12.dp).background(Sha.pp))
                Spacer(Modifier.width(8.dp))
                // The fallback to an empty string covers the exit animation, when pair has already
                // become null.
                ShaLine(pair?.second ?: "", Sha.mono(10f, FontWeight.ExtraBold), Sha.fg, fraction = 0.7f)
            }
        }
    }
}
