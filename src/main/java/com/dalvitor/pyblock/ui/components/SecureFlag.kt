package com.dalvitor.pyblock.ui.components

import android.view.WindowManager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider

import com.dalvitor.pyblock.util.findActivity

import java.util.concurrent.atomic.AtomicInteger

/** Ref-count of overlapping activity-hosted [SecureFlag] mounts. FLAG_SECURE is only cleared when
 * the last one unmounts, so simultaneous secure sub-views can't clear it early. */
private val activityRefs = AtomicInteger(0)

/** True while any activity-hosted [SecureFlag] is composed. */
fun activitySecureHeld(): Boolean = activityRefs.get() > 0

/**
 * Marks the window composing this composable FLAG_SECURE for its lifetime.
 *
 * In a Dialog/Popup, FLAG_SECURE is set on the dialog's own window; the host activity's window is
 * untouched. Outside any dialog we're composing in the activity window, which is shared across
 * sub-views: the first activity-hosted instance sets the flag and only the last one to unmount
 * clears it (see [activitySecureHeld]).
 */
@Composable
fun SecureFlag() {
    val view = LocalView.current
    val context = LocalContext.current
    // Keyed on the view, so a new host view disposes the old effect first and keeps the count
    // balanced.
    DisposableEffect(view) {
        // Only the direct parent is checked for a dialog host.
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        if (dialogWindow != null) {
            // Popup/Dialog: the secure window is its own.
            dialogWindow.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE,
            )
            // Nothing is cleared here, so the dialog window keeps FLAG_SECURE until it goes away.
            onDispose { }
        } else {
            // If no activity is found, the count still moves but no flag is changed.
            val window = context.findActivity()?.window
            // Only the first activity-hosted instance sets the flag; the last one removed clears it.
            if (activityRefs.incrementAndGet() == 1) {
                window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
            onDispose {
                // The flag is cleared once the count falls to zero.
                if (activityRefs.decrementAndGet() <= 0) {
                    window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
            }
        }
    }
}
