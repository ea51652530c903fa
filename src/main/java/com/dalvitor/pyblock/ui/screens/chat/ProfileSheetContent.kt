/*
 * Binds a profile sheet's inputs to profileSheet as a composable lambda, for use as sheet content.
 * Identity values, clipboard, client and callbacks are fixed per instance. following is a
 * read-only State, and showQr is a MutableState, so showQr is the only shared holder the sheet can
 * write to.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import com.dalvitor.pyblock.data.chain.ChainTags
import com.dalvitor.pyblock.data.nostr.NostrClient

internal class ProfileSheetContent(
    val isSelf: Boolean,
    val profile: ChainTags.ProfileState?,
    val pubkey: String,
    val clipboard: ClipboardManager,
    val npub: String,
    val context: Context,
    val displayName: String,
    val about: String,
    val onDismiss: () -> Unit,
    val client: NostrClient,
    val since: Long,
    val onDm: () -> Unit,
    val following: State<Boolean>,
    val showQr: MutableState<Boolean>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke(): Unit {
    return profileSheet(isSelf, profile, pubkey, clipboard, npub, context, displayName, about, onDismiss, client, since, onDm, following, showQr)
  }
}
