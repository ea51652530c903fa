/*
 * Opens a pay request with the current memo, then clears the busy flag.
 */
package com.dalvitor.pyblock.ui.mesh

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.mesh.MeshPayRequests

internal suspend fun meshPayRequestSheetOpen(
    context: Context,
    sats: Long,
    ttl: Long,
    memoState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    // Any exception thrown while reading the memo or opening is caught and discarded.
    runCatching {
        val memo = memoState.value
        MeshPayRequests.open(context, sats, memo, ttl)
    }
    // Reached after success or failure, so the busy flag is always reset.
    busyState.value = false
}
