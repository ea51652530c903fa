package com.dalvitor.pyblock.ui.components

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle

/** How long a sensitive clip stays on the clipboard before it is cleared. */
const val SENSITIVE_CLIP_TTL_MS = 60_000L

/** Writes a secret to the system clipboard marked EXTRA_IS_SENSITIVE (Android 13+) and schedules it to be
 *  cleared after [SENSITIVE_CLIP_TTL_MS]. Only clears if the clip is still ours (matched by label and timestamp).
 */
fun copySensitiveToClipboard(ctx: Context, text: String, label: String = "secret") {
    // With no clipboard service, nothing is copied and no clear is scheduled.
    val cm = ctx.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    val clip = ClipData.newPlainText(label, text)
    // EXTRA_IS_SENSITIVE exists only from Android 13, so older versions get a plain, unflagged
    // clip.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        clip.description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
    }
    // The timestamp must be read after this write so it belongs to our clip; a null read makes the
    // later check match on label alone.
    cm.setPrimaryClip(clip)

    // Capture our clip's timestamp when we write it, so the timer only wipes it if it's still this same clip
    // afterwards, not a different clip that happens to carry the same label.
    val ourTimestamp: Long? = runCatching { cm.primaryClipDescription?.timestamp }.getOrNull()

    // Wipe it after the TTL, only if our exact clip is still there.
    Handler(Looper.getMainLooper()).postDelayed({ clearIfOurs(cm, label, ourTimestamp) }, SENSITIVE_CLIP_TTL_MS)
}

/** Clears the clipboard immediately after the user pasted a secret into a field. Wipes unconditionally rather
 *  than matching. Best-effort; can't undo the paste already in the field.
 */
fun clearClipboardAfterSecretPaste(ctx: Context) {
    val cm = ctx.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    clear(cm)
}

private fun clearIfOurs(cm: ClipboardManager, label: String, ourTimestamp: Long?) {
    // A failed read yields null, which falls through to clearing.
    val desc = runCatching { cm.primaryClipDescription }.getOrNull()
    if (desc != null) {
        if (desc.label?.toString() != label) return // some other app's clip — never touch it
        if (ourTimestamp != null && desc.timestamp != ourTimestamp) return // same label but a different (newer) clip — not ours anymore
    }
    // Either it's still our clip, or the description couldn't be read at all — clear in both cases.
    clear(cm)
}

private fun clear(cm: ClipboardManager) {
    runCatching {
        // clearPrimaryClip needs Android 9; earlier versions overwrite with an empty plain clip
        // instead. Any failure is swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) cm.clearPrimaryClip()
        else cm.setPrimaryClip(ClipData.newPlainText("", ""))
    }
}
