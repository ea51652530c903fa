/*
 * Holds small read and write helpers over Compose MutableState values, a few action helpers, and a
 * sheet for importing an existing identity. Each action helper changes UI state and may call out
 * to the clipboard, the Nostr settings store, the client or another app. The import sheet creates
 * its remembered state, hands all of it to importSheetContent, and routes every close through one
 * callback that wipes the typed secret and the decoded key bytes first. Toggling profile overwrite
 * flips the flag, persists the new value, then asks the client to republish the profile.
 */
package com.dalvitor.pyblock.ui.sha

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.screens.chat.ShaSheet

/**
 * Each is/set pair below only reads or writes one MutableState, so a write recomposes any
 * composable that read that state.
 */
private fun isCopied(copied: androidx.compose.runtime.MutableState<Boolean>) = copied.value

private fun setCopied(copied: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    copied.value = value
}

private fun isAmberShown(showAmber: androidx.compose.runtime.MutableState<Boolean>) = showAmber.value

private fun setAmberShown(showAmber: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    showAmber.value = value
}

private fun setKeyShown(showKey: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    showKey.value = value
}

private fun isKeyShown(showKey: androidx.compose.runtime.MutableState<Boolean>) = showKey.value

private fun isNsecShown(showNsec: androidx.compose.runtime.MutableState<Boolean>) = showNsec.value

private fun setNsecShown(showNsec: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    showNsec.value = value
}

private fun isPassShown(showPass: androidx.compose.runtime.MutableState<Boolean>) = showPass.value

private fun setPassShown(showPass: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    showPass.value = value
}

private fun isBackupPending(backupPending: androidx.compose.runtime.MutableState<Boolean>) = backupPending.value

private fun setBackupPending(backupPending: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    backupPending.value = value
}

private fun isOverwrite(overwrite: androidx.compose.runtime.MutableState<Boolean>) = overwrite.value

private fun setOverwrite(overwrite: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    overwrite.value = value
}

private fun selectedTabIndex(state: androidx.compose.runtime.MutableState<Int>) = state.value

private fun setSelectedTabIndex(state: androidx.compose.runtime.MutableState<Int>, value: Int) {
    state.value = value
}

private fun copyKeyToClipboard(
    clipboardManager: androidx.compose.ui.platform.ClipboardManager,
    key: String,
    copied: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Gives haptic feedback, puts the key on the clipboard as plain text, and sets the copied
    // flag; this function only ever sets the flag to true.
    Haptics.tap()
    clipboardManager.setText(androidx.compose.ui.text.AnnotatedString(key))
    setCopied(copied, true)
}

private fun toggleOverwriteFromMenu(
    context: android.content.Context,
    client: com.dalvitor.pyblock.data.nostr.NostrClient,
    overwrite: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The flag is flipped before it is read again, so the saved value is the new one: a false flag
    // becomes true and true is stored.
    setOverwrite(overwrite, !isOverwrite(overwrite))
    com.dalvitor.pyblock.data.nostr.Nostr
        .setProfileOverwrite(context, isOverwrite(overwrite))
    // Runs after the setting is saved, so the republish request comes after the new value is
    // stored.
    client.republishProfile()
}

private fun openAmberReleases(
    scope: androidx.compose.foundation.layout.ColumnScope,
    context: android.content.Context,
) {
    // Opens this fixed web address with an ACTION_VIEW intent.
    val url = "https://github.com/greenart7c3/Amber/releases"
    // runCatching drops any exception from startActivity, such as no app being able to handle the
    // intent, so a failed launch does nothing.
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets the launch work when the context is not an Activity.
        context.startActivity(
            android.content.Intent(
                        android.content.Intent.ACTION_VIEW,
                        android.net.Uri
                            .parse(url),
                    ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

private fun toggleOverwriteFromSheet(
    context: android.content.Context,
    client: com.dalvitor.pyblock.data.nostr.NostrClient,
    overwrite: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Same flip, persist and republish order as the menu variant.
    setOverwrite(overwrite, !isOverwrite(overwrite))
    com.dalvitor.pyblock.data.nostr.Nostr
        .setProfileOverwrite(context, isOverwrite(overwrite))
    client.republishProfile()
}

@Composable
private fun ImportIdentitySheet(
    client: NostrClient,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The typed text and the decoded key bytes live apart, so the bytes can be zeroed in place
    // when the sheet closes.
    val importText = remember { mutableStateOf("") }
    val importBytes = remember { mutableStateOf<ByteArray?>(null) }
    val hasTypedInput = remember { mutableStateOf(false) }
    val showPassword = remember { mutableStateOf(false) }
    val preview = remember { mutableStateOf<NostrClient.ProfilePreview?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Wipes the typed secret and the decoded key bytes before closing the sheet
    val closeClearing = remember(onClose) {
        {
            setImportText(importText, "")
            // The array is zeroed before its reference is dropped; setting the state to null alone
            // would leave the key bytes in memory.
            importBytesValue(importBytes)?.fill(0)
            setImportBytes(importBytes, null)
            onClose()
        }
    }
    ShaSheet(
        title = stringResource(R.string.cid_use_own),
        onClose = closeClearing,
    ) {
        // All state is passed down by reference, so writes made by importSheetContent show up here
        // and in closeClearing.
        importSheetContent(
            context,
            scope,
            client,
            closeClearing,
            importBytes,
            importText,
            hasTypedInput,
            showPassword,
            preview,
            error,
        )
    }
}

private fun importTextValue(text: androidx.compose.runtime.MutableState<String>) = text.value

private fun importBytesValue(bytes: androidx.compose.runtime.MutableState<ByteArray?>) = bytes.value

private fun isImportBusy(busy: androidx.compose.runtime.MutableState<Boolean>) = busy.value

private fun setImportBusy(
    busy: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    busy.value = value
}

private fun isImportDone(finished: androidx.compose.runtime.MutableState<Boolean>) = finished.value

/**
 * Unlike the other helpers this setter is internal, so code elsewhere in the module can mark an
 * import finished.
 */
internal fun setImportDone(
    finished: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    finished.value = value
}

private fun importPreviewValue(state: androidx.compose.runtime.MutableState<NostrClient.ProfilePreview?>) = state.value

private fun importErrorValue(state: androidx.compose.runtime.MutableState<String?>) = state.value
