/*
 * Builds the chat identity settings screen: where the current key comes from, its npub, and the
 * controls to import a secret key, move to the Amber signer, go back to the app key or forget
 * archived keys. It also builds a handle section for claiming or releasing a name.
 * ShaChatIdentitySection reads Nostr.identity and keeps one flag per sheet; buttons set a flag,
 * and the matching sheet or ConfirmSheet is drawn after the main column. A confirmed identity
 * change calls a Nostr function and restarts the app through ChatShred only when that call
 * succeeds. Amber requests go through AmberLauncher, which keeps the package and key of the last
 * answer. ShaHandleSection calls PerkApi and shows each outcome in local result state.
 */
package com.dalvitor.pyblock.ui.sha

import com.dalvitor.pyblock.data.nostr.AmberBridge
import android.net.Uri
import android.content.Intent
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.net.PushRepo
import com.dalvitor.pyblock.data.nostr.AmberSigner
import com.dalvitor.pyblock.data.nostr.ChatShred
import com.dalvitor.pyblock.data.nostr.Nostr
import com.dalvitor.pyblock.data.nostr.Nostr.IdentitySource
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.perks.PerkApi
import com.dalvitor.pyblock.data.perks.claimHandle
import com.dalvitor.pyblock.data.perks.unclaimHandle
import com.dalvitor.pyblock.data.perks.Perks
import com.dalvitor.pyblock.data.perks.TierGate
import com.dalvitor.pyblock.data.store.EntitlementsStore
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.chat.ShaSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun ShaChatIdentitySection(client: NostrClient) {
    // The remembered confirm lambdas below are keyed on this context, so they always act on the
    // context of the current composition.
    val ctx = LocalContext.current
    // One-shot background preparation when the section first appears.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher, once per entry into composition rather than on every
            // recomposition; runCatching stops a failing prewarm from throwing out of the effect.
            runCatching { prewarmNostr(ctx) }
        }
    }
    val identity by Nostr.identity.collectAsState()
    // With no identity yet, source falls back to APP so the app-key controls show, and npub stays
    // null so the npub row is skipped.
    val source = identity?.source ?: IdentitySource.APP
    val npub = identity?.let { Nostr.npub(it.pubkey) }

    val clipboard = LocalClipboardManager.current
    // Once the copy action sets it, the npub row shows ✓ in place of the shortened npub.
    var copied by remember { mutableStateOf(false) }
    // Each flag opens one sheet drawn after the main column; that sheet's dismiss or confirm
    // lambda sets it back to false.
    var importSheetOpen by remember { mutableStateOf(false) }
    var amberSheetOpen by remember { mutableStateOf(false) }
    var backToAppOpen by remember { mutableStateOf(false) }
    var forgetOpen by remember { mutableStateOf(false) }
    var leaveAmberOpen by remember { mutableStateOf(false) }
    // Read once from stored settings; after that the switch callbacks replace it with the value
    // the toggle helpers return.
    var overwrite by remember { mutableStateOf(Nostr.profileOverwrite(ctx)) }
    var archivedCount by remember {
        // Read once on first composition; a failed read counts as zero, which hides the
        // forget-keys block. Only the forget confirmation changes it afterwards.
        mutableStateOf(runCatching { Nostr.archivedKeyCount(ctx) }.getOrDefault(0)) }
    // Checked once and remembered, so installing Amber while this section stays composed doesn't
    // change which buttons show.
    val amberInstalled = remember { AmberSigner.installed(ctx) }

    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        // Identity card rows.
        Row(Modifier.fillMaxWidth().heightIn(min = 32.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.cid_source), color = Sha.faint, style = Sha.mono(9f),
                modifier = Modifier.weight(1f))
            // IMPORTED and AMBER get their own labels; any other source, APP included, reads as
            // the app key. APP is tinted pp, the others ok.
            ShaLine(stringResource(when (source) {
                IdentitySource.IMPORTED -> R.string.cid_source_imported
                IdentitySource.AMBER -> R.string.cid_source_amber
                else -> R.string.cid_source_app
            }), Sha.mono(10f, FontWeight.ExtraBold),
                if (source == IdentitySource.APP) Sha.pp else Sha.ok)
        }
        npub?.let {
            // Keyed on the clipboard and the npub, so a new identity gets a copy action for its
            // own npub.
            val doCopy = remember(clipboard, it) {
                { clipboard.setText(AnnotatedString(it)); copied = true }
            }
            Row(Modifier.fillMaxWidth().heightIn(min = 32.dp).clickableNoRipple(doCopy),
                verticalAlignment = Alignment.CenterVertically) {
                Text("npub", color = Sha.faint, style = Sha.mono(9f),
                    modifier = Modifier.weight(1f))
                // Shortens the npub to its first 14 and last 6 characters: a 63-character npub
                // shows as 14 + "…" + 6 = 21 characters.
                ShaLine(if (copied) "✓" else it.take(14) + "…" + it.takeLast(6),
                    Sha.mono(10f), if (copied) Sha.ok else Sha.pp)
            }
        }
        Spacer(Modifier.size(10.dp))
        // Controls depend solely on where the identity lives.
        when (source) {
            IdentitySource.AMBER -> {
                // Remembered on first composition of this branch, so the linked status isn't read
                // again while the branch stays shown.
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
                    // The import button opens ImportIdentitySheet. The Amber button opens
                    // AmberIdentitySheet only when the signer app is installed; otherwise a note
                    // and a download button show instead.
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
                // For an imported key, the overwrite switch uses the app toggle, and the user can
                // move to Amber or back to the app key.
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
            // The archived key count is passed as the string's format argument.
            Text(stringResource(R.string.cid_archived, archivedCount), color = Sha.faint,
                style = Sha.mono(8f))
            Spacer(Modifier.size(6.dp))
            ShaSheetButton(stringResource(R.string.cid_forget_old), Sha.danger) { forgetOpen = true }
        }
    }

    if (importSheetOpen) {
        // The dismiss lambda is remembered so the sheet gets the same instance on every
        // recomposition.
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
        // Closes the sheet first. The app restarts only when leaving Amber succeeds; on an
        // exception the sheet just closes and the current identity stays.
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
                // Same pattern as leaving Amber: restart only when switching back to the app
                // identity succeeds, and any exception just closes the sheet.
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

/**
 * A two-phase sheet for a secret key. While parsedKey is null it shows the entry form. Once the
 * text parses, the key bytes move into parsedKey, the text is cleared and a profile lookup starts;
 * the sheet then shows the preview and the switch button. Switching stores the key, copies any
 * found profile name, zeroes the key bytes and restarts the app.
 */
@Composable
fun ImportIdentitySheet(
    client: NostrClient,
    onDismiss: () -> Unit,
) {
    val ctx: Context = LocalContext.current
    val scope = rememberCoroutineScope()

    // phase 1: secret entry → check; phase 2: pubkey preview → import.
    var parsedKey by remember { mutableStateOf<ByteArray?>(null) }
    // Trimmed on every change, so whitespace around a pasted key never reaches parseSecret.
    var secretText by remember { mutableStateOf("") }
    // Set by a failed check; any edit clears it, which brings back the normal border and hides the
    // error line.
    var invalidKey by remember { mutableStateOf(false) }
    // True while the profile lookup runs; the preview shows its in-flight state, and the switch
    // button ignores taps until this is false.
    var importing by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<NostrClient.ProfilePreview?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val key = parsedKey
        if (key == null) {
            // ── secret entry ──
            Text(stringResource(R.string.cid_paste_body), style = Sha.mono(9f), color = Sha.fg)
            BasicTextField(
                value = secretText,
                onValueChange = {
                    secretText = it.trim()
                    invalidKey = false
                },
                singleLine = true,
                textStyle = Sha.mono(12f).copy(color = Sha.fg),
                cursorBrush = SolidColor(Sha.pp),
                visualTransformation = PasswordVisualTransformation('•'),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password, autoCorrectEnabled = false,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, if (invalidKey) Sha.danger else Sha.line, Sha.shape)
                    .padding(10.dp),
                decorationBox = { inner ->
                    if (secretText.isEmpty()) {
                        Text("nsec1…", style = Sha.mono(12f), color = Sha.faint)
                    }
                    inner()
                },
            )
            if (invalidKey) {
                Text(stringResource(R.string.cid_not_a_key), style = Sha.mono(9f), color = Sha.danger)
            }
            ShaSheetButton(stringResource(R.string.cid_check), Sha.pp, filled = true, onClick = {
                val k = com.dalvitor.pyblock.data.nostr.Nostr.parseSecret(secretText)
                if (k == null) {
                    invalidKey = true
                    Haptics.error()
                } else {
                    // For a valid key, the clipboard is cleared and the text field emptied before
                    // the lookup, so the secret remains only in parsedKey.
                    com.dalvitor.pyblock.ui.components.clearClipboardAfterSecretPaste(ctx)
                    secretText = ""
                    parsedKey = k
                    importing = true
                    scope.launch {
                        // Cancellation is rethrown so the coroutine stops when the sheet leaves
                        // composition. Any other failure just means no preview, and finally clears
                        // importing on every path.
                        preview = try {
                            client.previewProfile(k)
                        } catch (e: Exception) {
                            if (e is kotlinx.coroutines.CancellationException) throw e
                            null
                        } finally {
                            importing = false
                        }
                    }
                }
            })
            ShaSheetButton(stringResource(R.string.cid_cancel), Sha.ppDim, onClick = onDismiss)
        } else {
            // ── preview: pubkey + "what changes" ──
            val newPub = remember(key) { com.dalvitor.pyblock.data.nostr.Nostr.pubkeyOf(key) }
            IdentityPreview(newPub, importing, preview)

            // If the key is already the active one, no switch button is offered, only the warning
            // and cancel.
            if (newPub == client.myPubkey) {
                Text(stringResource(R.string.cid_already_active), style = Sha.mono(9f), color = Sha.warn)
            } else {
                WhatChanges(
                    listOf(
                        R.string.cid_change_1, R.string.cid_change_2, R.string.cid_change_3,
                        R.string.cid_change_4, R.string.cid_change_5,
                    )
                )
                error?.let { Text(it, style = Sha.mono(9f), color = Sha.danger) }
                ShaSheetButton(stringResource(R.string.cid_switch_restart), Sha.pp, filled = true, onClick = {
                    if (importing) return@ShaSheetButton
                    runCatching { com.dalvitor.pyblock.data.nostr.Nostr.importIdentity(ctx, key) }
                        .onSuccess {
                            // A found profile name becomes the local display name before the
                            // restart.
                            preview?.name?.let {
                                com.dalvitor.pyblock.data.nostr.Nostr.setDisplayName(ctx, it)
                            }
                            // Zeroes the key bytes held in state once the store has succeeded,
                            // just before the restart.
                            key.fill(0)
                            ChatShred.restartApp(ctx)
                        }
                        .onFailure { error = ctx.getString(R.string.cid_store_failed) }
                })
            }
            // back out
            ShaSheetButton(stringResource(R.string.cid_cancel), Sha.ppDim, onClick = onDismiss)
        }
    }
}

/**
 * SHA-CHAT messenger + identity.
 */

/**
 * Preview card: derived npub + the status of the profile lookup. [looking] drives the in-flight state.
 */
@Composable
private fun IdentityPreview(pubkey: String, looking: Boolean, preview: NostrClient.ProfilePreview?) {
    // Status priority: a running lookup comes first, then a found name, then "no profile". The
    // status line is green only when a name was found.
    Column {
        Text("npub", style = Sha.mono(9f), color = Sha.faint)
        // The pubkey arrives as hex and is shown npub-encoded.
        Text(Nostr.npub(pubkey), style = Sha.mono(10f), color = Sha.pp)
        Spacer(Modifier.size(8.dp))
        val status = when {
            looking -> stringResource(R.string.cid_looking)
            preview?.name != null -> stringResource(R.string.cid_profile_found, preview.name)
            else -> stringResource(R.string.cid_profile_none)
        }
        Text(status, style = Sha.mono(9f), color = if (preview?.name != null) Sha.ok else Sha.faint)
    }
}

/** Warning heading followed by one bullet line per string resource in [list]. */
@Composable
private fun WhatChanges(list: List<Int>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.cid_what_changes), style = Sha.mono(10f, FontWeight.ExtraBold),
            color = Sha.warn, letterSpacing = 1.sp)
        // Each entry is a string resource id, resolved and prefixed with a middle dot.
        list.forEach { Text("· ${stringResource(it)}", style = Sha.mono(9f), color = Sha.fg) }
    }
}

/** Confirmation sheet; [danger] tints the sheet and the confirm button with the danger color. */
@Composable
internal fun ConfirmSheet(title: String, body: String, confirmLabel: String, danger: Boolean = false,
                         onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // onDismiss goes to the sheet as well as to the cancel button.
    ShaSheet(title, if (danger) Sha.danger else Sha.hero, onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(body, style = Sha.mono(9f), color = Sha.fg)
            // Only the title and confirm colors follow danger; cancel stays dim either way.
            ShaSheetButton(confirmLabel, if (danger) Sha.danger else Sha.pp, true, onConfirm)
            ShaSheetButton(stringResource(R.string.cid_cancel), Sha.ppDim, false, onDismiss)
        }
    }
}

/**
 * Two Amber round trips. The first asks the signer for its key and shows that key's preview. The
 * switch button asks again and goes ahead only if the signer returns the same key, so the identity
 * switched to is the one previewed. waiting blocks repeat taps while a request is open.
 */
@Composable
private fun AmberIdentitySheet(client: NostrClient, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var pubkey by remember { mutableStateOf<String?>(null) }
    // Used by the not-answering check until a successful connect reports the package that actually
    // answered.
    var signerPackage by remember { mutableStateOf("com.greenart7c3.nostrsigner") }
    var waiting by remember { mutableStateOf(false) }
    var loadingPreview by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<NostrClient.ProfilePreview?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    ShaSheet(stringResource(R.string.cid_use_amber), onClose = onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val picked = pubkey
            if (picked == null) {
                Text(stringResource(R.string.cid_amber_body), color = Sha.fg, style = Sha.mono(9f))
                error?.let { Text(it, color = Sha.danger, style = Sha.mono(9f)) }
                ShaSheetButton(
                    stringResource(
                        if (waiting) R.string.cid_amber_waiting else R.string.cid_amber_connect
                    ),
                    Sha.pp, true,
                ) {
                    // A second tap while a request to Amber is open is dropped.
                    if (waiting) return@ShaSheetButton
                    waiting = true; error = null
                    scope.launch {
                        // On success, the preview lookup runs in the same coroutine under
                        // loadingPreview, which blocks the switch button until it ends. On
                        // failure, the message says whether the signer is installed but didn't
                        // answer, or else falls back to the no-signer text.
                        AmberLauncher.connect(ctx).fold(
                            onSuccess = { pk ->
                                pubkey = pk
                                AmberLauncher.connected?.first?.let { signerPackage = it }
                                waiting = false
                                loadingPreview = true
                                preview = fetchProfilePreview(client, pk)
                                loadingPreview = false
                            },
                            onFailure = {
                                error = AmberLauncher.staleMessage(ctx, signerPackage)
                                    ?: ctx.getString(R.string.cid_amber_none)
                                waiting = false
                            },
                        )
                    }
                }
            } else {
                IdentityPreview(picked, loadingPreview, preview)
                // Same active-identity guard as the import sheet.
                if (picked == client.myPubkey) {
                    Text(stringResource(R.string.cid_already_active), color = Sha.warn, style = Sha.mono(9f))
                } else {
                    // Compared with the import sheet, the third and fifth warnings are replaced by
                    // the Amber DM and lounge lines.
                    WhatChanges(
                        listOf(
                            R.string.cid_change_1, R.string.cid_change_2,
                            R.string.cid_amber_change_dm, R.string.cid_amber_change_lounge,
                            R.string.cid_change_4,
                        ),
                    )
                    error?.let { Text(it, color = Sha.danger, style = Sha.mono(9f)) }
                    ShaSheetButton(
                        stringResource(
                            if (waiting) R.string.cid_amber_waiting else R.string.cid_switch_restart
                        ),
                        Sha.pp, true,
                    ) amber@{
                        // Blocked while the preview is still loading or a signer request is
                        // pending.
                        if (loadingPreview || waiting) return@amber
                        waiting = true; error = null
                        scope.launch {
                            AmberLauncher.connect(ctx).fold(
                                onSuccess = { pk ->
                                    if (pk == picked) {
                                        AmberLauncher.connected?.first?.let { signerPackage = it }
                                        // On success the app restarts. onFail re-enables the
                                        // button and names the account by its profile name, or by
                                        // a shortened npub when the name is missing or blank.
                                        performIdentitySwitch(ctx, pk, signerPackage) {
                                            waiting = false
                                            error = ctx.getString(
                                                R.string.cid_cant_switch,
                                                preview?.name?.takeIf(String::isNotBlank) ?: shortPubkey(pk),
                                            )
                                        }
                                    } else {
                                        waiting = false
                                        error = ctx.getString(R.string.cid_wrong_key)
                                        AmberLauncher.disconnect(ctx)
                                    }
                                },
                                onFailure = {
                                    waiting = false
                                    error = AmberLauncher.staleMessage(ctx, signerPackage)
                                        ?: ctx.getString(R.string.cid_amber_none)
                                },
                            )
                        }
                    }
                }
                // Cancel closes the sheet without contacting the signer.
                ShaSheetButton(stringResource(R.string.cid_cancel), Sha.ppDim, onClick = { onClose() })
            }
        }
    }
}

// Handle section of the chat identity: shows the claimed handle with a release control,
// an upsell when the tier is locked, or the claim form otherwise.
@Composable
fun ShaHandleSection(client: NostrClient, onLocked: () -> Unit) {
    // Shows one of three states: the claimed handle with a release control, an upsell when the
    // tier doesn't unlock HANDLE, or the claim form.
    val scope = rememberCoroutineScope()
    // Read on every recomposition; the claim lambda is remembered with tier as a key, so a tier
    // change gives it a fresh closure.
    val tier = EntitlementsStore.tierTag
    // my handle — taken from client.myHandle() until the server answers
    var mine by remember { mutableStateOf<String?>(client.myHandle()) }
    var input by remember { mutableStateOf("") }
    var checking by remember { mutableStateOf(false) }
    // Shared by claim and release; null hides the message line.
    var result by remember { mutableStateOf<Pair<String, Color>?>(null) } // msg, color

    // localized text for each handle problem
    val problemStr = mapOf(
        Perks.HandleProblem.TIER to stringResource(R.string.perk_handle_tier),
        Perks.HandleProblem.CHARS to stringResource(R.string.perk_handle_chars),
        Perks.HandleProblem.TOO_LONG to stringResource(R.string.perk_handle_long),
        Perks.HandleProblem.SHORT_WHALE_ONLY to stringResource(R.string.perk_handle_short),
    )
    val handleDoneMsg = stringResource(R.string.perk_handle_done)
    // Only runs for tiers that unlock handles. A server answer that differs updates both the
    // client cache and mine; a null answer leaves the local handle as it was.
    suspend fun loadHandle() {
        if (!TierGate.HANDLE.unlocked(tier)) return
        val h = PerkApi.myHandle(client.myPubkey)
        if (h != null && h != mine) {
            client.setMyHandle(h)
            mine = h
        }
    }
    // Runs once per entry into composition.
    LaunchedEffect(Unit) { loadHandle() }

    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val handle = mine
        // A cached handle is shown only while the tier still unlocks handles; otherwise the upsell
        // branch takes over.
        if (handle != null && TierGate.HANDLE.unlocked(tier)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ShaLine("✓", Sha.mono(11f, FontWeight.ExtraBold), Sha.ok)
                Spacer(Modifier.width(6.dp))
                ShaLine(Perks.nip05(handle), Sha.mono(11f, FontWeight.ExtraBold), Sha.hero,
                    Modifier.weight(1f))
                val releaseWord = stringResource(R.string.perk_release)
                // Guarded by checking, so release and claim requests never overlap. A successful
                // release clears mine, which switches the section to the claim form.
                val onRelease = remember(scope, handle, client) {
                    {
                        Haptics.tap()
                        if (!checking) {
                            checking = true
                            result = null
                            scope.launch {
                                try {
                                    val err = PerkApi.unclaimHandle(client)
                                    if (err != null) {
                                        result = Pair(err, Sha.danger)
                                    } else {
                                        mine = null
                                        // This success message is built in code, not taken from a
                                        // string resource.
                                        result = Pair("released ${Perks.nip05(handle)}", Sha.fg)
                                    }
                                } finally { checking = false }
                            }
                        }
                        // Fixes the lambda's result to Unit.
                        Unit
                    }
                }
                ShaLine(releaseWord, Sha.mono(9f, FontWeight.ExtraBold), Sha.danger,
                    Modifier.clickableNoRipple(onRelease).padding(horizontal = 6.dp, vertical = 10.dp))
            }
            Text(stringResource(R.string.perk_handle_mine_sub), color = Sha.faint,
                style = Sha.mono(7f))
        } else if (!TierGate.HANDLE.unlocked(tier)) {
            // Tapping the upsell hands control to onLocked.
            Text(stringResource(R.string.perk_handle_upsell), color = Sha.pp,
                style = Sha.mono(9f, FontWeight.ExtraBold),
                modifier = Modifier
                    .clickableNoRipple({ Haptics.tap(); onLocked() })
                    .padding(vertical = 8.dp))
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Input is lowercased and cut to 20 characters on every change, so typing "MyName"
                // stores "myname".
                BasicTextField(
                    value = input,
                    onValueChange = remember {
                        { it: String -> input = it.lowercase().take(20) }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .border(1.dp, Sha.line, Sha.shape)
                        .padding(8.dp),
                    textStyle = Sha.mono(11f).copy(color = Sha.fg),
                    cursorBrush = SolidColor(Sha.pp),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
                )
                Spacer(Modifier.width(6.dp))
                // A fixed suffix shown beside the field.
                ShaLine("@me.handles.example", Sha.mono(9f), Sha.faint)
            }
            Spacer(Modifier.size(8.dp))
            val claimLabel = stringResource(
                if (checking) R.string.perk_checking else R.string.perk_claim)
            // Checks run inside the coroutine in this order: tier, then the local rules in
            // Perks.handleOk, then the server claim. Input is read and trimmed at that moment.
            // When handleOk rejects a name, handleProblem must return a problem whose text is in
            // problemStr.
            val onClaim = remember(tier, problemStr, scope, client, handleDoneMsg) {
                {
                    Haptics.tap()
                    if (!checking) {
                        checking = true
                        result = null
                        scope.launch {
                            try {
                                if (!TierGate.HANDLE.unlocked(tier)) {
                                    result = Pair(
                                        problemStr.getValue(Perks.HandleProblem.TIER),
                                        Sha.danger,
                                    )
                                } else {
                                    val name = input.trim()
                                    if (!Perks.handleOk(name, tier)) {
                                        result = Pair(problemStr.getValue(Perks.handleProblem(name, tier)!!), Sha.danger)
                                    } else {
                                        val err = PerkApi.claimHandle(client, name)
                                        if (err != null) result = Pair(err, Sha.danger)
                                        else {
                                            mine = name
                                            // Puts the claimed name in place of the literal token
                                            // "nostrname" in the done message.
                                            result = Pair(handleDoneMsg.replace("nostrname", name), Sha.ok)
                                        }
                                    }
                                }
                            } finally { checking = false }
                        }
                    }
                }
            }
            Text(
                claimLabel,
                color = Sha.bg,
                style = Sha.mono(10f, FontWeight.ExtraBold),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 40.dp)
                    .background(Sha.pp, Sha.shape)
                    .padding(vertical = 11.dp)
                    .alpha(if (checking) 0.5f else 1f)
                    .clickableNoRipple(onClaim),
            )
            Spacer(Modifier.size(6.dp))
            // Tiers that unlock SHORT_HANDLE get the rules text for shorter handles.
            Text(
                stringResource(
                    if (TierGate.SHORT_HANDLE.unlocked(tier)) R.string.perk_handle_rules_whale
                    else R.string.perk_handle_rules
                ),
                color = Sha.faint, style = Sha.mono(7f),
            )
        }
        // Drawn below whichever state is showing, so a release message still appears after the
        // section flips to the claim form.
        result?.let { (msg, color) ->
            Spacer(Modifier.size(6.dp))
            Text(msg, color = color, style = Sha.mono(8f))
        }
    }
}

/**
 * Flips whether our profile overwrites the one already published for this key, stores the choice
 * and republishes the profile under it; returns the new value.
 */
private fun toggleOverwriteApp(ctx: Context, client: NostrClient, current: Boolean): Boolean {
    // Stores the new value first, then calls republishProfile, and hands the value back for the
    // caller's state.
    val on = !current
    Nostr.setProfileOverwrite(ctx, on)
    client.republishProfile()
    return on
}

/** The same switch for an Amber identity: the republished profile is signed through Amber. */
private fun toggleOverwriteAmber(ctx: Context, client: NostrClient, current: Boolean): Boolean =
    toggleOverwriteApp(ctx, client, current)

/** Opens Amber's download page; a phone without a browser just stays here. */
private fun getAmberApp(ctx: Context) {
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a non-Activity context; runCatching
        // absorbs the exception thrown when no app can open the link.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AmberSigner.GITHUB)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** The profile published for [pubkey], or null when none is found or the lookup fails. */
internal suspend fun fetchProfilePreview(client: NostrClient, pubkey: String): NostrClient.ProfilePreview? =
    runCatching { client.fetchProfile(pubkey) }.getOrNull()

/** A hex pubkey shortened for a sentence: its npub's head and tail. */
internal fun shortPubkey(pubkey: String): String =
    runCatching { Nostr.npub(pubkey) }.getOrDefault(pubkey).let { it.take(12) + "…" + it.takeLast(4) }

/**
 * Makes the Amber key [pubkey] of [signerPackage] this app's chat identity and restarts the app
 * ([storeAmberIdentity]); [onFail] runs when the identity can't be stored.
 */
internal suspend fun performIdentitySwitch(ctx: Context, pubkey: String, signerPackage: String, onFail: () -> Unit) {
    // New state holders receive storeAmberIdentity's outcome. Only error is read afterwards, and a
    // non-null value triggers onFail.
    val error = mutableStateOf<String?>(null)
    storeAmberIdentity(ctx, pubkey, mutableStateOf(signerPackage), mutableStateOf(true), error, mutableStateOf(null))
    if (error.value != null) onFail()
}

/** Asks the Amber signer app for its public key, through the [AmberIntentHost]. */
internal object AmberLauncher {
    /** The signer package and key of the last answer, until [disconnect]. */
    @Volatile var connected: Pair<String, String>? = null
        private set

    /** Amber's public key (hex); a failure when Amber can't be reached or sends no valid key. */
    suspend fun connect(ctx: Context): Result<String> {
        // The signer's reply intent; null when there is no answer.
        val answer = AmberBridge.launch(AmberSigner.publicKeyIntent())
        // No parseable key in the "result" extra, including no reply at all, becomes a failure
        // carrying the no-answer message.
        val pubkey = AmberSigner.parsePublicKey(answer?.getStringExtra("result"))
            ?: return Result.failure(IllegalStateException(ctx.getString(R.string.cid_amber_no_answer)))
        // A missing or blank "package" extra falls back to AmberSigner.PACKAGE.
        val pkg = answer?.getStringExtra("package")?.takeIf { it.isNotBlank() } ?: AmberSigner.PACKAGE
        // Recorded only on success; the sheets read its first element to learn which signer
        // package answered.
        connected = pkg to pubkey
        return Result.success(pubkey)
    }

    /** Forgets the last answer (a key that isn't the one shown). */
    fun disconnect(@Suppress("UNUSED_PARAMETER") ctx: Context) {
        // The context isn't used; only the stored answer is cleared.
        connected = null
    }

    /**
     * Why [signerPackage] gave no key when it is installed (it didn't answer); null when it isn't
     * installed at all.
     */
    fun staleMessage(ctx: Context, signerPackage: String): String? =
        if (runCatching { ctx.packageManager.getPackageInfo(signerPackage, 0) }.isSuccess)
            /**
             * getPackageInfo throws when the package isn't installed, so this returns null and
             * callers show their own not-installed text.
             */
            ctx.getString(R.string.cid_amber_no_answer)
        else null
}
