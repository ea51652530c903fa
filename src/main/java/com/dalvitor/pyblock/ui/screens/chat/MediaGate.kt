/*
 * Decides whether chat media is shown or hidden behind a placeholder. mediaOriginOf classifies the
 * sender, and mediaAutoShow reads the viewer's setting from the shared MediaAutoShow.state,
 * loading it from storage the first time. MediaGate then either renders the content or shows a
 * tap-to-view box. A tap either reveals the media through MediaReveal by key or, when
 * MediaAutoShow.warns says so, opens StrangerMediaWarning; that sheet's Open button can also store
 * a choice to stop warning before it reveals. StayingSafeList is a separate, static list of safety
 * tips.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.chat.MediaAutoShow
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaRune
import com.dalvitor.pyblock.ui.sha.ShaRuneGlyph
import com.dalvitor.pyblock.ui.sha.ShaSheetButton

/** Where a piece of media came from for this viewer (owner / trusted contact / stranger) */
fun mediaOriginOf(mine: Boolean, isContact: () -> Boolean): MediaAutoShow.Origin =
    if (mine) MediaAutoShow.Origin.MINE
    else if (isContact()) MediaAutoShow.Origin.CONTACT else MediaAutoShow.Origin.STRANGER

/** Live auto-show setting -- reactive, so changes made through setMediaAutoShow apply at once */
@Composable
fun mediaAutoShow(): MediaAutoShow {
    val ctx = LocalContext.current
    // While the shared state is still null, the first caller reads the stored setting and
    // publishes it, so later callers read the state instead of storage.
    var v = MediaAutoShow.state.collectAsState().value
    if (v == null) {
        v = MediaAutoShow.current(ctx)
        MediaAutoShow.state.value = v
    }
    return v
}

/**
 * Stores the setting and pushes it into the shared state; without the second step, composables
 * that read mediaAutoShow would keep the old value.
 */
fun setMediaAutoShow(ctx: Context, v: MediaAutoShow) {
    MediaAutoShow.set(ctx, v)
    MediaAutoShow.state.value = v
}

/**
 * Chat-bubble media gate. Media auto-shows when the viewer's Auto show setting
 * and the media's origin say to; otherwise it shows a "tap to view" placeholder.
 * Tapping reveals it, first showing the stranger safety warning when that applies.
 */
@Composable
fun MediaGate(
    key: String,
    origin: MediaAutoShow.Origin,
    inRoom: Boolean = false,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    val ctx = LocalContext.current
    val auto = mediaAutoShow()
    // Keyed on the media key, so a gate that is reused for different media does not inherit an
    // open warning.
    val showWarning = remember(key) { mutableStateOf(false) }

    // The content shows either because the setting allows this origin (with inRoom taken into
    // account) or because this key was already revealed; the early return skips both the
    // placeholder and the warning.
    if (MediaAutoShow.autoShows(origin, inRoom, auto) || MediaReveal.isRevealed(key)) {
        content()
        return
    }

    val tapToView = stringResource(R.string.media_tap_to_view)
    val onTap: () -> Unit = {
        Haptics.tap()
        if (MediaAutoShow.warns(origin, MediaAutoShow.warningOff(ctx))) {
            showWarning.value = true
        } else {
            MediaReveal.reveal(key)
        }
    }

    Box(
        modifier = modifier
            .background(Sha.ink, Sha.shape)
            .border(1.dp, Sha.line, Sha.shape)
            .clickableNoRipple(tapToView, onTap)
            .padding(10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            ShaRuneGlyph(ShaRune.NAUTHIZ, Sha.ppDim, 18.dp)
            Text(tapToView, color = Sha.pp, maxLines = 1,
                style = Sha.mono(10f, FontWeight.ExtraBold))
            // Stranger media gets the stranger subtitle; any other origin that reaches this
            // placeholder gets the in-room subtitle.
            Text(
                stringResource(if (origin == MediaAutoShow.Origin.STRANGER)
                    R.string.media_from_stranger else R.string.media_in_room),
                color = Sha.faint, style = Sha.mono(7f),
                textAlign = TextAlign.Center,
            )
        }
    }

    // The sheet is composed only while showWarning is true; closing it only hides the sheet and
    // leaves the media gated.
    if (showWarning.value) {
        StrangerMediaWarning(
            onClose = { showWarning.value = false },
            onOpen = { showAlways ->
                if (showAlways) MediaAutoShow.setWarningOff(ctx, true)
                MediaReveal.reveal(key)
                showWarning.value = false
            },
        )
    }
}

@Composable
fun StrangerMediaWarning(onClose: () -> Unit, onOpen: (Boolean) -> Unit) {
    // The checkbox state belongs to this sheet and starts unchecked each time the sheet enters
    // composition.
    val showAlways = remember { mutableStateOf(false) }
    ShaSheet(stringResource(R.string.media_warn_title), Sha.warn, onClose) {
        Column {
            Text(stringResource(R.string.media_warn_body), color = Sha.fg, style = Sha.mono(10f))
            Spacer(Modifier.size(12.dp))
            val askLabel = stringResource(R.string.media_dont_show_again)
            Row(
                modifier = Modifier.fillMaxWidth().clickableNoRipple(askLabel) {
                    Haptics.tap(); showAlways.value = !showAlways.value
                }.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(if (showAlways.value) "■" else "□", color = Sha.pp,
                    style = Sha.mono(14f, FontWeight.ExtraBold))
                Spacer(Modifier.width(8.dp))
                Text(askLabel, color = Sha.fg, style = Sha.mono(10f))
            }
            Spacer(Modifier.size(10.dp))
            // Open hands the checkbox value to the caller, which decides whether to store the
            // opt-out; Cancel ignores the checkbox.
            ShaSheetButton(stringResource(R.string.media_open), Sha.warn, true) { onOpen(showAlways.value) }
            Spacer(Modifier.size(8.dp))
            ShaSheetButton(stringResource(R.string.common_cancel), Sha.ppDim) { onClose() }
        }
    }
}

/** Static "Staying safe" guidance list */
@Composable
fun StayingSafeList() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Three fixed tips in this order, each with the same rune as a bullet.
        for (res in listOf(R.string.safe_update, R.string.safe_lockdown, R.string.safe_strangers)) {
            Row(verticalAlignment = Alignment.Top) {
                ShaRuneGlyph(ShaRune.NAUTHIZ, Sha.pp, 11.dp)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(res), color = Sha.fg, style = Sha.mono(9f))
            }
        }
    }
}
