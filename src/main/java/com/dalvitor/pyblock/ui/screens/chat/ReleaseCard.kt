/*
 * Renders a release announcement from the chat as one card. ReleaseCardView asks the announcement
 * for its look against the installed version code, turns that look into a status label, highlight
 * flag, install visibility and link, and passes them to FullRelease, which stacks banner, title
 * row, notes, install steps and a single bottom action. URLs are checked with
 * ReleaseAnnouncement.isAllowed both before the banner is shown and again just before a link is
 * opened. releaseVerify lets an event through only if ReleaseCardDebug marks it local or
 * Nostr.verifyEvent accepts its signature.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.nostr.Nostr
import com.dalvitor.pyblock.data.nostr.NostrEvent
import com.dalvitor.pyblock.data.nostr.ReleaseAnnouncement
import com.dalvitor.pyblock.data.update.AppUpdater
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.theme.PyBox
import com.dalvitor.pyblock.ui.theme.PyTheme
import java.util.Locale

/** A locally simulated card event passes without a signature; every other event must verify.*/
val releaseVerify: (NostrEvent) -> Boolean = { ReleaseCardDebug.isLocal(it) || Nostr.verifyEvent(it) }

/** The release card, drawn by the card's look for the installed version so every state renders one card.*/
@Composable
fun ReleaseCardView(card: ReleaseAnnouncement, installed: Int = 81) {
    // Every later choice comes from this one look, so a new Look value only needs handling here
    // and in the ReleaseAnnouncement helpers.
    val look = card.look(installed)
    val label = when (look) {
        ReleaseAnnouncement.Look.UP_TO_DATE -> stringResource(R.string.rc_up_to_date)
        // Only an "ios" card gets a status line here; a card for any other platform shows no label
        // at all.
        ReleaseAnnouncement.Look.OTHER_PLATFORM ->
            if (card.platform == "ios") stringResource(R.string.rc_ios_release) else null
        // The other product's name is formatted into the string, so the label names the app the
        // release belongs to.
        ReleaseAnnouncement.Look.OTHER_APP ->
            stringResource(R.string.rc_other_app_release, card.productName)
        else -> null
    }
    // For example, FULL_UPDATE sets both isUpdate and highlighted, so the update button replaces
    // the link. FULL_LINK gives a highlighted card with a filled link button. Other looks get an
    // outlined link button only when linkButton returns a URL.
    FullRelease(card,
        isUpdate = look == ReleaseAnnouncement.Look.FULL_UPDATE,
        showInstall = card.showsInstall(look),
        url = card.linkButton(look),
        label = label,
        isUpToDate = look == ReleaseAnnouncement.Look.UP_TO_DATE,
        highlighted = look == ReleaseAnnouncement.Look.FULL_UPDATE ||
            look == ReleaseAnnouncement.Look.FULL_LINK)
}

@Composable
private fun FullRelease(card: ReleaseAnnouncement, isUpdate: Boolean, showInstall: Boolean,
                        url: String?, label: String?, isUpToDate: Boolean, highlighted: Boolean) {
    // The context is read during composition because the click lambdas below run outside it, where
    // LocalContext cannot be read.
    val ctx = LocalContext.current
    Column(
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .widthIn(max = 300.dp)
            .background(PyTheme.surface, PyBox)
            .border(1.dp, if (highlighted) PyTheme.primary.copy(alpha = 0.6f) else PyTheme.line2,
                PyBox)
            .padding(10.dp),
    ) {
        // banner (optional), only from an allowed address
        val banner = card.banner?.takeIf(ReleaseAnnouncement::isAllowed)
        if (banner != null) {
            // The same allow rule is handed to ChatPicture. The content description falls back to
            // the title when the card has no alt text.
            ChatPicture(url = banner, crop = true,
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(PyBox)
                    .background(PyTheme.bg, PyBox)
                    .semantics { contentDescription = card.alt ?: card.title },
                allowed = { ReleaseAnnouncement.isAllowed(it) })
            Spacer(Modifier.height(8.dp))
        }
        Text(stringResource(R.string.chatx_release_new), color = PyTheme.primaryDim,
            style = ChatStyle.mono(8f, FontWeight.ExtraBold), letterSpacing = 2.sp, maxLines = 1)
        Spacer(Modifier.height(4.dp))
        // glyph + name: the latin letter is only a fallback for a product the app does not know
        Row(verticalAlignment = Alignment.CenterVertically) {
            Glyph(card, 22.dp, 12f)
            Spacer(Modifier.width(8.dp))
            Text(card.title, color = PyTheme.fg,
                style = ChatStyle.mono(12f, FontWeight.ExtraBold))
        }
        // A null label skips its spacer too, so no empty gap is left under the title.
        if (label != null) {
            Spacer(Modifier.height(3.dp))
            Text(label, color = if (isUpToDate) PyTheme.ok else PyTheme.primaryDim,
                style = ChatStyle.mono(10f, FontWeight.Bold))
        }
        if (card.notes.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            card.notes.forEach { Line("\u2022", it) }
            // The "more notes" wording is used only when a link button will actually be shown
            // below; in the update case, or with no link, a bare ellipsis is used instead.
            if (card.moreNotes) More(if (url != null && !isUpdate)
                stringResource(R.string.rc_more_notes) else "\u2026")
        }
        // The section needs both the look's permission and at least one step, so an empty list
        // never leaves a lone heading.
        if (showInstall && card.install.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.rc_how_to_install), color = PyTheme.primaryDim,
                style = ChatStyle.mono(8f, FontWeight.ExtraBold), letterSpacing = 2.sp)
            Spacer(Modifier.height(3.dp))
            // Steps are numbered from one: index 0 is drawn as "1.", index 1 as "2.".
            card.install.forEachIndexed { i, l -> Line("${i + 1}.", l) }
            if (card.moreSteps) More("\u2026")
        }
        // the action sits at the bottom edge of the card
        if (isUpdate) {
            Spacer(Modifier.height(10.dp))
            // The update branch wins over the link, so a FULL_UPDATE card never shows its URL
            // button even when url is non-null.
            CardButton(stringResource(R.string.rc_update), Modifier.fillMaxWidth()) {
                // a deliberate tap runs an update check and asks the updater to open
                AppUpdater.check(ctx, userAsked = true)
                // The check is started before the open request, in this order, on every tap.
                AppUpdater.requestOpen()
            }
        } else if (url != null) {
            Spacer(Modifier.height(10.dp))
            // Highlighted cards get the large filled button; all others get the smaller outlined
            // one.
            CardButton(buttonLabel(card), Modifier.fillMaxWidth(), filled = highlighted) {
                openExternal(ctx, url)
            }
        }
    }
}

/** The mark block: a product's own glyph, or the first letter of its name.*/
@Composable
private fun Glyph(card: ReleaseAnnouncement, size: Dp, font: Float) {
    // Known products get a fixed mark. Any other product uses its first letter, uppercased with
    // Locale.ROOT so the result does not change with the device language.
    val glyph = when (card.product) {
        "sha256" -> "P"
        "blake2b" -> "ᛒ"
        else -> card.productName.first().toString().uppercase(Locale.ROOT)
    }
    Box(Modifier.size(size).border(1.dp, PyTheme.primary.copy(alpha = 0.6f), PyBox),
        contentAlignment = Alignment.Center) {
        Text(glyph, color = PyTheme.primary, style = ChatStyle.mono(font, FontWeight.Bold))
    }
}

@Composable
private fun More(text: String) = Text(text, color = PyTheme.faint, style = ChatStyle.mono(9f),
    modifier = Modifier.padding(top = 2.dp))

@Composable
private fun Line(marker: String, text: String) {
    // Top alignment keeps the marker beside the first line when the text wraps.
    Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(vertical = 1.dp)) {
        Text(marker, color = PyTheme.primary, style = ChatStyle.mono(10f))
        Spacer(Modifier.width(5.dp))
        Text(text, color = PyTheme.fg, style = ChatStyle.mono(10f))
    }
}

/**
 * Filled buttons use 11sp text, a 44dp minimum height and 13dp vertical padding; outlined ones use
 * 9sp, 30dp and 7dp. Background or border comes before clickable and padding, so the whole padded
 * area reacts to taps, and the haptic tap fires before onClick.
 */
@Composable
private fun CardButton(text: String, modifier: Modifier = Modifier,
                       filled: Boolean = true, onClick: () -> Unit) =
    Text(text, color = if (filled) PyTheme.bg else PyTheme.primary,
        style = ChatStyle.mono(if (filled) 11f else 9f, FontWeight.ExtraBold),
        letterSpacing = 1.sp, textAlign = TextAlign.Center, maxLines = 1,
        modifier = modifier.heightIn(min = if (filled) 44.dp else 30.dp)
            .then(if (filled) Modifier.background(PyTheme.primary, PyBox)
            else Modifier.border(1.dp, PyTheme.primary.copy(alpha = 0.6f), PyBox))
            .clickableNoRipple { Haptics.tap(); onClick() }
            .padding(horizontal = 10.dp, vertical = if (filled) 13.dp else 7.dp))

@Composable
private fun buttonLabel(card: ReleaseAnnouncement) = stringResource(when (card.button) {
    ReleaseAnnouncement.Button.APP_STORE -> R.string.rc_open_app_store
    ReleaseAnnouncement.Button.TESTFLIGHT -> R.string.rc_open_testflight
    ReleaseAnnouncement.Button.DOWNLOAD -> R.string.rc_download
    ReleaseAnnouncement.Button.UMBREL -> R.string.rc_open_umbrel
    ReleaseAnnouncement.Button.RELEASE -> R.string.rc_open_release
})

/** Opens a card's link in an external app, only if the card may carry it.*/
private fun openExternal(ctx: Context, url: String) {
    // The URL is checked again at open time, so a link is refused here even when the caller passed
    // it.
    if (!ReleaseAnnouncement.isAllowed(url)) return
    // runCatching swallows a failed start, for example when no app can handle the URL, so the tap
    // then does nothing.
    runCatching {
        // NEW_TASK lets the intent start from a context that may not be an Activity, and
        // CATEGORY_BROWSABLE limits targets to apps that accept links opened from a browser.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
