/*
 * Compose UI for checking mesh peers against saved contacts and for managing those contacts. The
 * peer name helpers collect the contact and verified-peer flows as state, so they redraw when
 * either changes. MeshVerifyCard builds a pairing code from the caller's `mine`, the peer's `code`
 * and that peer's session hash bytes. It saves a contact from a typed name or from a scanned QR,
 * but only if the QR's first field matches `code`. The contact rows list saved contacts by name
 * and remove one only after a confirm dialog, and a note counts hidden pay requests.
 */
package com.dalvitor.pyblock.ui.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.mesh.Mesh
import com.dalvitor.pyblock.data.mesh.MeshContacts
import com.dalvitor.pyblock.data.mesh.MeshHardening
import com.dalvitor.pyblock.data.mesh.MeshPayRequests
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.QrCode
import com.dalvitor.pyblock.ui.components.QrScanner
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.wallet.sheetBox
import com.dalvitor.pyblock.ui.screens.wallet.sheetBtn
import com.dalvitor.pyblock.ui.sha.Sha
import java.text.DateFormat
import java.util.Date

/** Hex pairs to bytes; null on odd length or a bad digit. */
private fun String.hexToBytesOrNull(): ByteArray? =
    if (length % 2 != 0) null else runCatching {
        // Each output byte comes from two characters. A pair that does not parse in base 16
        // throws, and runCatching turns that into null. For example, "0aff" gives the bytes 0x0a
        // and 0xff.
        ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }.getOrNull()

/** The label for a peer under its current fingerprint. Reactive to contacts and
 *  verified peers. */
@Composable
fun meshPeerLabel(peerID: String, nickname: String): MeshContacts.Label {
    // Collecting both flows here makes every caller recompose when contacts or verified peers
    // change. The fingerprint is recomputed from peerID on each call and passed to labelFor with
    // both maps.
    val verified by MeshContacts.verifiedPeers.collectAsState()
    val contacts by MeshContacts.contacts.collectAsState()
    return MeshContacts.labelFor(peerID, nickname, verified, contacts, Mesh.fingerprintOf(peerID))
}

/** The name a peer should READ as under the current live key: "✓ <saved name>" when
 *  verified, the raw nickname otherwise. Reactive. */
@Composable
fun meshPeerName(peerID: String, nickname: String): String =
    when (val l = meshPeerLabel(peerID, nickname)) {
        is MeshContacts.Label.Verified -> "✓ ${l.contact.name}"
        else -> nickname
    }

/** [meshPeerName] with an impostor warning under it. */
@Composable
fun MeshPeerName(
    peerID: String,
    nickname: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The label is computed once and tested twice. Verified shows the saved name, and every other
    // label shows the raw nickname. Impostor also adds a second warning line that names the
    // contact the peer is not.
    val l = meshPeerLabel(peerID, nickname)
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // This is the same "✓ name" text as meshPeerName, but it is always drawn in Sha.ok rather
        // than the caller's color.
        if (l is MeshContacts.Label.Verified) LineText("✓ ${l.contact.name}", style, Sha.ok)
        else LineText(nickname, style, color)
        if (l is MeshContacts.Label.Impostor) {
            LineText(
                stringResource(R.string.mv_not_contact, l.contact.name),
                Sha.mono(8f, FontWeight.ExtraBold), Sha.danger,
            )
        }
    }
}

/** Peer verification card: pairing code, saved name, and QR scan/show. */
@Composable
fun MeshVerifyCard(peerID: String, nickname: String, code: String?, mine: String) {
    val contacts by MeshContacts.contacts.collectAsState()
    // Contacts are keyed by the lowercased code, so a code in mixed case still finds its contact.
    // A null code skips the lookup.
    val contact = code?.let { contacts[it.lowercase()] }
    // The state is keyed by peerID, so opening another peer resets the draft to that peer's
    // nickname. The draft is capped at 32 characters, the same limit the field applies on edit.
    var name by remember(peerID) { mutableStateOf(nickname.take(32)) }
    // This holds a string resource id, which is resolved to text only when drawn.
    var error by remember { mutableStateOf<Int?>(null) }
    var showScan by remember { mutableStateOf(false) }
    var showMine by remember { mutableStateOf(false) }

    MeshCard(stringResource(R.string.mv_title)) {
        if (code == null) {
            Text(
                stringResource(R.string.mv_no_session),
                color = Sha.warn, style = Sha.mono(9f, FontWeight.ExtraBold),
            )
            // Returning here skips the rest of the card, including the scan and show buttons.
            return@MeshCard
        }
        val session by Mesh.sessionHashes.collectAsState()
        val caps by Mesh.liveCaps.collectAsState()
        // A missing or malformed hash gives null. That hides the pairing code, the compare text
        // and the save button.
        val theirs = session[peerID]?.hexToBytesOrNull()
        val view = MeshHardening.codeView(caps[peerID])
        // The no-session message also shows when there is a code but neither a contact nor a
        // usable hash. The rest of the card still draws below it.
        if (contact == null && theirs == null) {
            Text(
                stringResource(R.string.mv_no_session),
                color = Sha.warn, style = Sha.mono(9f, FontWeight.ExtraBold),
            )
        }

        // The code shows only for a saved contact or a peer whose caps allow codes.
        if (theirs != null && (contact != null || view == MeshHardening.CodeView.CODE)) {
            Text(
                stringResource(R.string.mv_code_label),
                color = Sha.faint, style = Sha.mono(8f, FontWeight.ExtraBold),
                letterSpacing = 1.sp,
            )
            // The pairing code depends on both sides' values and the peer's session hash bytes. It
            // is drawn in the ok color for a saved contact and in the hero color otherwise.
            val pairing = MeshHardening.pairingCode(mine, code, theirs)
            LineText(
                MeshContacts.displayCode(pairing),
                Sha.mono(24f, FontWeight.ExtraBold),
                if (contact != null) Sha.ok else Sha.hero,
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                align = TextAlign.Center,
            )
        }
        // For a saved contact, the card ends after the verified line, the nearby toggle and the
        // chat link row. Naming, saving and scanning are not offered.
        contact?.let {
            LineText(stringResource(R.string.mv_verified_as, it.name), Sha.mono(10f, FontWeight.ExtraBold), Sha.ok)
            MeshNearbyToggle(it.fingerprint)
            MeshChatLinkRow(it)
            return@MeshCard
        }
        // This is reached only without a contact. The CODE view asks the user to compare codes,
        // any other view with a hash shows the old-peer warning, and no hash shows neither.
        if (theirs != null && view == MeshHardening.CodeView.CODE) {
            Text(stringResource(R.string.mv_compare), color = Sha.fg, style = Sha.mono(9f))
        } else if (theirs != null) {
            Text(stringResource(R.string.mv_old_peer), color = Sha.warn, style = Sha.mono(9f, FontWeight.ExtraBold))
        }
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.mv_name),
            color = Sha.faint, style = Sha.mono(8f, FontWeight.ExtraBold),
            letterSpacing = 1.sp,
        )
        // Every edit is cut to 32 characters, so pasted text cannot exceed the limit.
        BasicTextField(
            value = name,
            onValueChange = { name = it.take(32) },
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, Sha.line, Sha.shape)
                .padding(10.dp),
            textStyle = Sha.mono(13f, FontWeight.ExtraBold).copy(color = Sha.fg),
            singleLine = true,
            cursorBrush = SolidColor(Sha.pp),
        )
        Spacer(Modifier.height(4.dp))
        // Saving by code only when the peer's caps allow codes.
        if (theirs != null && view == MeshHardening.CodeView.CODE) sheetBtn(
            stringResource(R.string.mv_save), Sha.ok, filled = name.isNotBlank(),
        ) {
            // With a blank name, the button is drawn unfilled and a tap does nothing.
            if (name.isBlank()) return@sheetBtn
            // `code` is non-null here because the card returned earlier on null. Once saved, the
            // contacts flow yields a contact for this code, and the card switches to its verified
            // branch.
            Haptics.success(); MeshContacts.save(code, name, "code")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Clearing the error first keeps a stale message from an earlier scan off the screen.
            Box(Modifier.weight(1f)) { sheetBtn(stringResource(R.string.mv_scan), Sha.pp) { error = null; showScan = true } }
            Box(Modifier.weight(1f)) { sheetBtn(stringResource(R.string.mv_show), Sha.pp) { showMine = true } }
        }
        error?.let { Text(stringResource(it), color = Sha.danger, style = Sha.mono(9f, FontWeight.ExtraBold)) }
        Text(stringResource(R.string.mv_why), color = Sha.faint, style = Sha.mono(8f))
    }

    // Checking code != null again also lets the scanner callback use `code` without a null check.
    if (showScan && code != null) {
        Dialog(
            onDismissRequest = { showScan = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) {
            Box(Modifier.fillMaxSize()) {
                QrScanner(
                    title = stringResource(R.string.mv_scan_title),
                    onScanned = { value ->
                        showScan = false
                        val parsed = MeshContacts.parseQr(value)
                        when {
                            // parseQr gives null or a pair. The first part is compared with the
                            // lowercased code, and the second is a fallback name.
                            parsed == null -> { Haptics.error(); error = R.string.mv_qr_bad }
                            // A QR scanned against the wrong peer's panel must not
                            // label this one.
                            parsed.first != code.lowercase() -> { Haptics.error(); error = R.string.mv_qr_wrong }
                            else -> {
                                // The typed name wins; the scanned name is the fallback.
                                Haptics.success()
                                // Method "qr" is what the contact rows show as the QR method. Any
                                // other method shows as code.
                                MeshContacts.save(code, name.ifBlank { parsed.second }, "qr")
                            }
                        }
                    },
                    onClose = { showScan = false },
                )
            }
        }
    }

    // Your QR carries your own fingerprint and your own nickname.
    if (showMine) sheetBox(stringResource(R.string.mv_my_qr_title), Sha.pp, onClose = { showMine = false }) {
        Text(stringResource(R.string.mv_my_qr_sub), color = Sha.fg, style = Sha.mono(9f))
        Spacer(Modifier.height(12.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The QR text is built from `mine` and the current nickname. The text below prints
            // `mine` again in groups.
            QrCode(MeshContacts.qrText(mine, Mesh.nickname()), 240.dp)
        }
        Spacer(Modifier.height(10.dp))
        // The fingerprint in groups, under the QR.
        Text(groupedFingerprint(mine), color = Sha.ppDim, style = Sha.mono(9f, FontWeight.ExtraBold))
    }
}

/** The verified-contacts management rows. */
@Composable
fun MeshVerifiedContactsRows() {
    val contacts by MeshContacts.contacts.collectAsState()
    var selected by remember { mutableStateOf<MeshContacts.Contact?>(null) }
    // The formatter is remembered so it is not rebuilt on each recomposition. It uses the medium
    // date style of the default locale.
    val fmt = remember { DateFormat.getDateInstance(DateFormat.MEDIUM) }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        LineText(stringResource(R.string.mv_contacts_title), Sha.mono(11f, FontWeight.ExtraBold), Sha.fg)
        Text(stringResource(R.string.mv_contacts_sub), color = Sha.faint, style = Sha.mono(8f))
        if (contacts.isEmpty()) Text(stringResource(R.string.mv_contacts_empty), color = Sha.ppDim, style = Sha.mono(8f))
        // Contacts are sorted case-insensitively by name. sortedBy is stable, so equal names keep
        // the map's order.
        for (c in contacts.values.sortedBy { it.name.lowercase() }) Row(
            Modifier.fillMaxWidth().border(1.dp, Sha.line, Sha.shape).padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                LineText("✓ ${c.name}", Sha.mono(11f, FontWeight.ExtraBold), Sha.ok)
                // The linked chat, if any.
                c.chatLink?.let {
                    LineText(
                        stringResource(R.string.m1u_linked, it),
                        Sha.mono(8f), Sha.ppDim,
                    )
                }
                // The meta line holds the verifiedAt date (read as epoch milliseconds by Date),
                // the method label, and the first 16 fingerprint characters plus an ellipsis.
                LineText(
                    stringResource(
                        R.string.mv_contact_meta,
                        fmt.format(Date(c.verifiedAt)),
                        stringResource(if (c.method == "qr") R.string.mv_method_qr else R.string.mv_method_code),
                    ) + " · " + c.fingerprint.take(16) + "…",
                    Sha.mono(7f), Sha.faint,
                )
            }
            // Tapping Remove only selects the contact. Deletion waits for the confirm dialog
            // below.
            LineText(
                stringResource(R.string.mv_remove),
                Sha.mono(8f, FontWeight.ExtraBold), Sha.danger,
                modifier = Modifier.border(1.dp, Sha.danger.copy(alpha = 0.6f), Sha.shape)
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .clickableNoRipple { selected = c },
            )
        }
    }
    // At most one dialog shows, for the selected contact. Dismissing it clears the selection
    // without removing anything.
    selected?.let { c ->
        Dialog(onDismissRequest = { selected = null }) {
            Column(
                Modifier.fillMaxWidth().background(Sha.bg, Sha.shape).border(1.dp, Sha.line, Sha.shape).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(stringResource(R.string.mv_remove_confirm, c.name), color = Sha.fg, style = Sha.mono(10f, FontWeight.ExtraBold))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Box(Modifier.weight(1f)) { sheetBtn(stringResource(R.string.mv_cancel), Sha.ppDim) { selected = null } }
                    Box(Modifier.weight(1f)) {
                        sheetBtn(stringResource(R.string.mv_remove), Sha.danger, filled = true) {
                            // The contact is removed by fingerprint, and clearing the selection
                            // closes the dialog.
                            Haptics.tap(); MeshContacts.remove(c.fingerprint); selected = null
                        }
                    }
                }
            }
        }
    }
}

/** Count of hidden pay requests; tappable when [onClick] is set. */
@Composable
fun MeshHiddenPayRequestsNote(cutoff: Long, onClick: (() -> Unit)?) {
    val reqs by MeshPayRequests.hidden.collectAsState()
    // The cutoff is passed through to hiddenCount. A count of zero draws nothing at all.
    val n = MeshPayRequests.hiddenCount(reqs, cutoff)
    if (n == 0) return
    // n is passed twice: once to pick the plural form and once as the format argument. The " ›"
    // marker appears only when the note is tappable.
    val text = pluralStringResource(R.plurals.mv_hidden, n, n) + if (onClick != null) " ›" else ""
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .border(1.dp, Sha.warn.copy(alpha = 0.4f), Sha.shape)
            .padding(8.dp)
            .then(if (onClick != null) Modifier.clickableNoRipple { onClick() } else Modifier),
        color = Sha.warn, style = Sha.mono(8f, FontWeight.ExtraBold),
    )
}
