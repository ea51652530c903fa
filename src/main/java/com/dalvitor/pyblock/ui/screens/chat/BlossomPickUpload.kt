/*
 * Uploads the file behind a picked Uri to a Blossom server and reports progress and errors through
 * shared Compose state. The class is itself the (Uri) -> Unit callback, and each call launches one
 * coroutine in scope.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.nostr.NostrClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class BlossomPickUpload(
    val scope: CoroutineScope,
    val blossomOpBusy: MutableState<Boolean>,
    val blossomOpError: MutableState<String?>,
    val context: Context,
    val blossomUrl: String,
    val blossomAuth: MutableState<String>,
    val client: NostrClient,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        scope.launch {
            blossomOpBusy.value = true
            blossomOpError.value = null
            try {
                // A null stream from the resolver is turned into an exception, so it reaches the
                // catch below and its message becomes the error text.
                val bytes = context.contentResolver.openInputStream(uri)
                    ?.use { it.readBytes() } ?: error("Couldn't read that file")
                val mime = context.contentResolver.getType(uri)
                BlosomClient.upload(bytes, blossomUrl, blossomAuth.value, mime)
                // Auth is cleared only after upload returns without throwing; on failure it is
                // kept.
                blossomAuth.value = ""
                client.updateMyMetadata { it["blossom_changed_at"] = (System.currentTimeMillis() / 1000).toDouble() }
                Toast.makeText(context, "Blossom set", Toast.LENGTH_SHORT).show()
            } catch (e: Throwable) {
                blossomOpError.value = e.message ?: "Upload failed"
            } finally {
                // This sits in finally so the busy flag drops after both success and failure.
                blossomOpBusy.value = false
            }
        }
    }
}
