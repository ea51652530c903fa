package com.dalvitor.pyblock.ui.sha

import android.content.Context

import com.dalvitor.pyblock.data.nostr.Nostr

/** warms up Nostr; any error is swallowed so it never bubbles up to the ui.
 */
internal suspend fun prewarmNostr(ctx: Context) {
    // The result is dropped, so a failed prewarm looks the same as a successful one.
    runCatching { Nostr.prewarm(ctx) }
}
