/*
 * Adapts an image-picker result for onImagePicked. The scope, the uploading, pending-image and
 * picker-visibility state, the client and the context are captured once, and each picked Uri,
 * including null, is forwarded with them.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.nostr.NostrClient
import kotlinx.coroutines.CoroutineScope

internal class ImagePickedAction(
    val scope: CoroutineScope,
    val uploading: MutableState<Boolean>,
    val pendingImage: MutableState<Uri?>,
    val showPicker: MutableState<Boolean>,
    val client: NostrClient,
    val context: Context,
) : Function1<Uri?, Unit> {
  override fun invoke(uri: Uri?): Unit {
    return onImagePicked(scope, uploading, pendingImage, showPicker, client, context, uri)
  }
}
