/*
 * Builds the content of a dialog for importing a private key (WIF) typed in, pasted or scanned,
 * and shows the outcome as a feedback string. Confirm trims the text and sorts it into one case:
 * key already stored, address already stored, new key (stored with its script kind), bare address,
 * payment code or invalid. The caller owns the text, feedback and same-key states, so they outlive
 * recomposition. A scanned key that is already held sets the same-key state, which adds a footer
 * button that starts the move flow and arms the pending-sweep record.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ClipboardManager
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.BackupPdf
import com.dalvitor.pyblock.data.wallet.VanityWallet

/**
 * Each MutableState parameter is read and written through a local delegate, so every assignment
 * below updates the caller's state and triggers recomposition.
 */
@Composable
private fun ImportKeyDialogContent(
    onDismiss: () -> Unit,
    clipboard: ClipboardManager,
    context: Context,
    sameKey: MutableState<String?>,
    text: MutableState<String>,
    feedback: MutableState<String?>,
) {
    var text1 by text
    var feedback1 by feedback
    var sameKey1 by sameKey
    RC3eDialogShell(
        title = androidx.compose.ui.res.stringResource(R.string.wimp_import_title),
        body = androidx.compose.ui.res.stringResource(R.string.wimp_import_body),
        confirmLabel = androidx.compose.ui.res.stringResource(R.string.wimp_import_submit),
        onConfirm = {
            val wif = text1.trim()
            feedback1 = if (com.dalvitor.pyblock.data.crypto.BitcoinCrypto.validateWif(wif)) {
                // Runs only after validateWif passes, so the address is derived from a key already
                // accepted as valid.
                val addr = com.dalvitor.pyblock.data.crypto.BitcoinCrypto.wifToAddress(wif)
                // Lookup by key comes before lookup by address, so a stored key reports "already
                // imported" and not the weaker address match.
                val existing = com.dalvitor.pyblock.data.wallet.WalletStore.findByWif(context, wif)
                when {
                    existing != null -> {
                        com.dalvitor.pyblock.data.crypto.AddressReuse.recordLink(context, addr)
                        context.getString(R.string.wimp_import_already, existing.label)
                    }
                    // Reached only when no wallet holds this key; the label falls back to the raw
                    // address when the second lookup finds nothing.
                    com.dalvitor.pyblock.data.wallet.WalletStore.findByAddress(context, addr) != null -> {
                        // A wallet already holds this address without this key.
                        com.dalvitor.pyblock.data.crypto.AddressReuse.recordLink(context, addr)
                        val label = com.dalvitor.pyblock.data.wallet.WalletStore
                            .findByAddress(context, addr)?.label ?: addr
                        context.getString(R.string.wimp_import_has_address, label)
                    }
                    else -> {
                        // Nothing is stored in any other branch: duplicates, bare addresses,
                        // payment codes and invalid text only set feedback.
                        com.dalvitor.pyblock.data.wallet.WalletStore.addImported(context, wif, "scan")
                        // Record the imported key's script kind for its address.
                        com.dalvitor.pyblock.data.crypto.ScriptKindStore.put(
                            context, addr,
                            com.dalvitor.pyblock.data.crypto.BitcoinCrypto.scriptKind(wif),
                        )
                        // Reload runs after both the wallet and the script kind are written.
                        com.dalvitor.pyblock.data.wallet.WalletStore.reload()
                        context.getString(R.string.wimp_import_ok)
                    }
                }
            } else if (com.dalvitor.pyblock.data.crypto.BitcoinCrypto
                    .validateBitcoinAddress(wif) != null) {
                // A valid address is not a key, so it gets its own message and is never stored.
                context.getString(R.string.wimp_import_address_only)
            } else if (com.dalvitor.pyblock.data.crypto.PaymentCode.isCode(wif)) {
                // A payment code is not a spending key.
                context.getString(R.string.paynym_not_a_key)
            } else {
                context.getString(R.string.wimp_import_invalid)
            }
            unreusableHint(feedback1)?.let { hint ->
                feedback1 = buildString {
                    // Every branch above assigns a non-null string, so the non-null assertion
                    // holds; the hint goes after a blank line.
                    append(feedback1!!)
                    append("\n\n")
                    append(hint)
                }
            }
        },
        confirmEnabled = text1.isNotBlank() && feedback1 == null,
        onCancel = onDismiss,
        links = listOf(
            com.dalvitor.pyblock.ui.components.CuiLink(
                label = androidx.compose.ui.res.stringResource(R.string.wimp_import_clipboard)
            ) { text1 = clipboard.getText()?.text?.trim().orEmpty(); feedback1 = null },
            com.dalvitor.pyblock.ui.components.CuiLink(
                label = androidx.compose.ui.res.stringResource(R.string.wimp_import_scan)
            ) {
                com.dalvitor.pyblock.wallet.QrScanner.start(context) { result ->
                    when (result) {
                        is com.dalvitor.pyblock.wallet.QrScanner.Result.Text -> {
                            // Scanned text is trimmed the same way as pasted text before it is
                            // checked.
                            val scanned = result.value.trim()
                            val error = com.dalvitor.pyblock.data.crypto
                                .ScanValidation.validateWif(scanned)
                            // The store is searched only when the scan passed validation;
                            // otherwise held stays null and the error is shown.
                            val held = if (error == null)
                                com.dalvitor.pyblock.data.wallet.WalletStore.findByWif(
                                    context, scanned)
                            else null
                            // A held key is not copied into the text field; only its address is
                            // kept, and that is what makes the footer button appear.
                            if (held != null) {
                                sameKey1 = held.address
                                feedback1 = context.getString(
                                    R.string.wallet_sendself_samekey, held.label)
                            } else {
                                // A valid scan sets feedback to null, which clears an earlier
                                // message and enables confirm.
                                sameKey1 = null
                                text1 = scanned
                                feedback1 = error
                            }
                        }
                        is com.dalvitor.pyblock.wallet.QrScanner.Result.Failed ->
                            feedback1 = result.message
                        // Cancelling leaves text, feedback and the same-key state unchanged.
                        com.dalvitor.pyblock.wallet.QrScanner.Result.Cancelled -> Unit
                    }
                }
            },
        ),
        footerBottom = if (sameKey1 != null) ({
            // Shown only while sameKey1 is non-null, that is, after a scan found a key that is
            // already held.
            NeoFilledButton(
                text = androidx.compose.ui.res.stringResource(R.string.wallet_sendself_create),
                onClick = {
                    MoveToVanity.create(context) {
                        // Move only the scanned key's own balance.
                        MoveToVanity.staged = sameKey1?.let {
                            // sameKey1 is read when the callback runs, not when the button was
                            // drawn; if it is null by then, staged becomes null.
                            com.dalvitor.pyblock.data.wallet.MoveMarker.SingleKey(it)
                        }
                        // The dialog is dismissed before WalletActivity is started with
                        // FLAG_ACTIVITY_CLEAR_TOP, so an existing instance is reused and the
                        // activities above it are cleared.
                        onDismiss()
                        context.startActivity(
                            android.content.Intent(context, WalletActivity::class.java)
                                .addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        )
                        // The pending record expires AUTO_ADOPT_WINDOW_MS after now;
                        // expectedPubkeyHex is null if deriveMoveKey returns null.
                        MoveToVanity.awaiting = MoveToVanity.AwaitingSweep(
                            faQ8 = com.dalvitor.pyblock.data.crypto.RMMath.FA_DefaultQ8,
                            isPostMove = false,
                            expiresAt = System.currentTimeMillis() +
                                MoveToVanity.AUTO_ADOPT_WINDOW_MS,
                            // No baseline wallet list; adoption is keyed on the swept pubkey.
                            preIds = emptyList(),
                            preBalances = emptyMap(),
                            expectedPubkeyHex = deriveMoveKey(context)?.pubkeyHex,
                        )
                    }
                },
                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            )
        }) else null
    )
}
