package com.dalvitor.pyblock.ui.components

import android.os.Build
import android.view.View
import android.view.ViewParent
import android.view.Window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider

import com.dalvitor.pyblock.util.findActivity

import java.util.concurrent.atomic.AtomicInteger

/** Ref-count of overlapping [GuardWindowTouches] activity guards, mirroring [SecureFlag]'s
 * `activityRefs`: the filter stays on while any activity-hosted guard is composed. */
private val activityGuards = AtomicInteger(0)

/**
 * Drop taps on the window composing this composable while it is obscured by another window
 * (tapjacking), for its lifetime. Complements [SecureFlag].
 *
 * Sets `filterTouchesWhenObscured` and, on API 31+, `setHideOverlayWindows(true)`.
 *
 * A Dialog hosts its own window, which is guarded directly. Other windows are guarded by each
 * instance and ref-counted: the last one to unmount restores its root.
 */
@Composable
fun GuardWindowTouches() {
    val view = LocalView.current
    val context = LocalContext.current
    DisposableEffect(view) {
        // Walk up the parent chain for the nearest dialog host.
        var parent: ViewParent? = view.parent
        var dialogWindow: Window? = null
        // Stops at the first DialogWindowProvider, or at the top of the chain, which means the
        // activity window.
        while (parent != null && dialogWindow == null) {
            if (parent is DialogWindowProvider) dialogWindow = parent.window
            parent = (parent as? View)?.parent
        }
        if (dialogWindow != null) {
            // Setting the flag on the root drops obscured touches before any child sees them.
            view.rootView.filterTouchesWhenObscured = true
            view.filterTouchesWhenObscured = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Any exception is swallowed, so the touch filter still applies.
                runCatching { dialogWindow.setHideOverlayWindows(true) }
            }
            // The dialog guard is not undone when this unmounts.
            onDispose {}
        } else {
            val root = view.rootView
            val window = context.findActivity()?.window
            // Every guard applies the filter to its own root, which may be another window than the
            // first guard's; the count only decides when it is removed.
            activityGuards.incrementAndGet()
            root.filterTouchesWhenObscured = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching { window?.setHideOverlayWindows(true) }
            }
            onDispose {
                if (activityGuards.decrementAndGet() <= 0) {
                    // This sets false rather than whatever value the root had before the first
                    // guard.
                    root.filterTouchesWhenObscured = false
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        runCatching { window?.setHideOverlayWindows(false) }
                    }
                }
            }
        }
    }
}
