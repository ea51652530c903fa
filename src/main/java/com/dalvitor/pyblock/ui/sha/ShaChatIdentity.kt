package com.dalvitor.pyblock.ui.sha

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.net.PushRepo
import com.dalvitor.pyblock.data.nostr.AmberSigner
import com.dalvitor.pyblock.data.nostr.ChatShred
import com.dalvitor.pyblock.data.nostr.Nostr
import com.dalvitor.pyblock.data.nostr.Nostr.IdentitySource
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun ShaChatIdentitySection(client: NostrClient) {
    val ctx = LocalContext.current
    // One-shot background preparation when the section first appears.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            // Failures of prepareIdentity are swallowed so a background error cannot crash the
            // screen; it runs once per entry into composition, off the main thread.
            runCatching { prepareIdentity(ctx) }
        }
    }
    val identity by Nostr.identity.collectAsState()
    // With no identity yet, the section treats the source as APP and offers the import and Amber
    // options.
    val source = identity?.source ?: IdentitySource.APP
    // Null when there is no identity, which hides the npub row entirely.
    val npub = identity?.let { Nostr.npub(it.pubkey) }

    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    var importSheetOpen by remember { mutableStateOf(false) }
    var amberSheetOpen by remember { mutableStateOf(false) }
    var backToAppOpen by remember { mutableStateOf(false) }
    var forgetOpen by remember { mutableStateOf(false) }
    var leaveAmberOpen by remember { mutableStateOf(false) }
    // Read once when the section first composes; afterwards it only changes through the value
    // returned by the toggle functions.
    var overwrite by remember { mutableStateOf(Nostr.profileOverwrite(ctx)) }
    var archivedCount by remember {
        // Any failure counting archived keys is treated as zero, which hides the forget-old-keys
        // controls.
        mutableStateOf(runCatching { Nostr.archivedKeyCount(ctx) }.getOrDefault(0)) }
    // Checked once per composition; installing Amber while this section is showing is not picked
    // up until it composes again.
    val amberInstalled = remember { AmberSigner.installed(ctx) }

    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        // Identity card rows.
        Row(Modifier.fillMaxWidth().heightIn(min = 32.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.cid_source), color = Sha.faint, style = Sha.mono(9f),
                modifier = Modifier.weight(1f))
            ShaLine(stringResource(when (source) {
                IdentitySource.IMPORTED -> R.string.cid_source_imported
                IdentitySource.AMBER -> R.string.cid_source_amber
                else -> R.string.cid_source_app
            }), Sha.mono(10f, FontWeight.ExtraBold),
                if (source == IdentitySource.APP) Sha.pp else Sha.ok)
        }
        npub?.let {
            // Keyed on clipboard and npub, so a changed identity gets a lambda that copies the new
            // key.
            val doCopy = remember(clipboard, it) {
                { clipboard.setText(AnnotatedString(it)); copied = true }
            }
            Row(Modifier.fillMaxWidth().heightIn(min = 32.dp).clickableNoRipple(doCopy),
                verticalAlignment = Alignment.CenterVertically) {
                Text("npub", color = Sha.faint, style = Sha.mono(9f),
                    modifier = Modifier.weight(1f))
                // Shows the first 14 and last 6 characters, e.g. a 63-character npub appears as 21
                // characters around an ellipsis.
                ShaLine(if (copied) "✓" else it.take(14) + "…" + it.takeLast(6),
                    Sha.mono(10f), if (copied) Sha.ok else Sha.pp)
            }
        }
        Spacer(Modifier.size(10.dp))
        // Controls depend solely on where the identity lives.
        when (source) {
            IdentitySource.AMBER -> {
                // Remembered, so the lounge-link status is read once while the Amber branch stays
                // composed.
                val amberLinked = remember { PushRepo.amberIdentityLinked(ctx) }
                Text(stringResource(R.string.cid_amber_status), color = Sha.faint,
                    style = Sha.mono(8f))
                Spacer(Modifier.size(4.dp))
                Text(
                    stringResource(
                        if (amberLinked) R.string.cid_amber_lounge_linked
                        else R.string.cid_amber_lounge_not_linked,
                    ),
                    color = if (amberLinked) Sha.ok else Sha.warn,
                    style = Sha.mono(8f),
                )
                // Amber identities toggle overwrite through the Amber path; imported keys below
                // use the app path.
                ShaSwitchRow(
                    stringResource(R.string.cid_overwrite),
                    stringResource(R.string.cid_overwrite_sub),
                    overwrite,
                    maxLines = 4,
                ) { overwrite = toggleOverwriteAmber(ctx, client, overwrite) }
                ShaSheetButton(stringResource(R.string.cid_leave_amber), Sha.ppDim) {
                    leaveAmberOpen = true
                }
            }
            IdentitySource.APP -> {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    ShaSheetButton(stringResource(R.string.cid_use_own), Sha.pp) { importSheetOpen = true }
                    if (amberInstalled) {
                        ShaSheetButton(stringResource(R.string.cid_use_amber), Sha.pp) { amberSheetOpen = true }
                    } else {
                        Text(stringResource(R.string.cid_amber_missing), color = Sha.faint,
                            style = Sha.mono(8f))
                        ShaSheetButton(stringResource(R.string.cid_get_amber), Sha.ppDim) { getAmberApp(ctx) }
                    }
                }
            }
            else -> {   // an imported key
                ShaSwitchRow(
                    stringResource(R.string.cid_overwrite),
                    stringResource(R.string.cid_overwrite_sub),
                    overwrite,
                    maxLines = 4,
                ) { overwrite = toggleOverwriteApp(ctx, client, overwrite) }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (amberInstalled) {
                        ShaSheetButton(stringResource(R.string.cid_use_amber), Sha.pp) { amberSheetOpen = true }
                    }
                    ShaSheetButton(stringResource(R.string.cid_back_to_app), Sha.ppDim) { backToAppOpen = true }
                }
            }
        }
        // Forget old keys, shown only while archived keys exist.
        if (archivedCount > 0) {
            Spacer(Modifier.size(10.dp))
            Text(stringResource(R.string.cid_archived, archivedCount), color = Sha.faint,
                style = Sha.mono(8f))
            Spacer(Modifier.size(6.dp))
            ShaSheetButton(stringResource(R.string.cid_forget_old), Sha.danger) { forgetOpen = true }
        }
    }

    if (importSheetOpen) {
        // Remembered so the sheet receives the same dismiss lambda across recompositions.
        val dismiss = remember { { importSheetOpen = false } }
        ImportIdentitySheet(client, dismiss)
    }
    if (amberSheetOpen) {
        val dismiss = remember { { amberSheetOpen = false } }
        AmberIdentitySheet(client, dismiss)
    }
    if (leaveAmberOpen) {
        val leaveTitle = stringResource(R.string.cid_leave_amber)
        val leaveBody = stringResource(R.string.cid_leave_amber_body)
        val leaveRestart = stringResource(R.string.cid_switch_restart)
        // The sheet closes first, then the app restarts only if leaving Amber succeeded; on
        // failure nothing restarts and the sheet is simply dismissed.
        val leaveOk = remember(ctx) {
            {
                leaveAmberOpen = false
                if (runCatching { Nostr.leaveAmber(ctx) }.isSuccess) ChatShred.restartApp(ctx)
            }
        }
        val leaveDismiss = remember { { leaveAmberOpen = false } }
        ConfirmSheet(
            title = leaveTitle,
            body = leaveBody,
            confirmLabel = leaveRestart,
            onConfirm = leaveOk,
            onDismiss = leaveDismiss,
        )
    }
    if (backToAppOpen) {
        val backTitle = stringResource(R.string.cid_back_to_app)
        val backBody = stringResource(R.string.cid_back_body)
        val backRestart = stringResource(R.string.cid_switch_restart)
        val backOk = remember(ctx) {
            {
                backToAppOpen = false
                // Same rule as leaving Amber: restart only on success, otherwise just close the
                // sheet.
                if (runCatching { Nostr.useAppIdentity(ctx) }.isSuccess) ChatShred.restartApp(ctx)
            }
        }
        val backDismiss = remember { { backToAppOpen = false } }
        ConfirmSheet(title = backTitle, body = backBody,
            confirmLabel = backRestart,
            onConfirm = backOk, onDismiss = backDismiss)
    }
    if (forgetOpen) {
        val forgetTitle = stringResource(R.string.cid_forget_old)
        val forgetBody = stringResource(R.string.cid_forget_body)
        val forgetYes = stringResource(R.string.cid_forget_yes)
        val forgetOk = remember(ctx) {
            { Nostr.forgetArchivedKeys(ctx); archivedCount = 0; forgetOpen = false }
        }
        val forgetDismiss = remember { { forgetOpen = false } }
        ConfirmSheet(title = forgetTitle, body = forgetBody,
            confirmLabel = forgetYes, danger = true,
            onConfirm = forgetOk, onDismiss = forgetDismiss)
    }
}
