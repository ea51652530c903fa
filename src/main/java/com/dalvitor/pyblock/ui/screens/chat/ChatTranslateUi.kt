/*
 * Composables for the translation side of a chat message and for in-message link cards.
 * TranslationFooter reduces a MsgTranslation to at most one status line. ModelDownloadSheet reads
 * the translation's ask and askSource fields: a sheet opens while a field is set, closing it sets
 * the field back to null, and choices call tr.download or tr.translate with the caller's context,
 * scope and text. ModelDownloadAsk shows a CDN notice card until its download button is first
 * pressed, with TranslationCdnNotice holding that flag. LinkPreviewCard shows a cached preview at
 * once, or fetches one for the URL and hides itself until a result arrives.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.chat.MediaAutoShow
import com.dalvitor.pyblock.data.chat.TranslateTarget
import com.dalvitor.pyblock.data.net.LinkPreviewRepo
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.ShaNoticeMark
import com.dalvitor.pyblock.ui.sha.ShaRune
import com.dalvitor.pyblock.ui.theme.PyBox
import com.dalvitor.pyblock.ui.theme.PyTheme
import kotlinx.coroutines.CoroutineScope

/** Faint footer line for a translated bubble's in-place state. Hidden when there's nothing to say. */
@Composable
internal fun TranslationFooter(tr: MsgTranslation) {
    // The order of branches sets the precedence. A download percentage wins over a finished
    // translation, which wins over a note. For example, pct = 40 with translated also set shows
    // the downloading string with 40. When all three are null, the elvis return leaves the footer
    // undrawn.
    val line = when {
        tr.pct != null -> stringResource(R.string.chat_tr_downloading, tr.pct ?: 0)
        tr.translated != null -> stringResource(R.string.chat_translated)
        // note holds a string resource id, since it is passed straight to stringResource.
        tr.note != null -> stringResource(tr.note!!)
        else -> null
    } ?: return
    TranslationFooterLine(line)
}

@Composable
internal fun TranslationFooterLine(line: String) {
    // Shared look for every footer line: a 3dp top gap, the faint colour and 7pt mono text.
    Text(line, Modifier.padding(top = 3.dp), color = PyTheme.faint, style = ChatStyle.mono(7f))
}

/** The sheets a message's translation can ask for: the model download prompt and the source-language picker. */
@Composable
internal fun ModelDownloadSheet(tr: MsgTranslation, ctx: Context, scope: CoroutineScope, text: String) {
    // The two lets are independent, so both sheets compose if ask and askSource are set together.
    // Only Cancel clears ask here. Whether the prompt stays open after Download depends on
    // tr.download.
    tr.ask?.let { ask ->
        ModelDownloadAsk(
            bytes = ask.bytes,
            onDownload = { tr.download(ctx, scope, text) },
            onClose = { tr.ask = null },
        )
    }
    // A pick clears askSource before translating, so the picker closes and the chosen tag is
    // passed on as the source language.
    tr.askSource?.let { tags ->
        TranslateFromSheet(
            options = tags,
            onPick = { tag ->
                tr.askSource = null
                tr.translate(ctx, scope, text, tag)
            },
            onClose = { tr.askSource = null },
        )
    }
}

/** "Pick the language you're translating from" sheet. */
@Composable
internal fun TranslateFromSheet(options: List<String>, onPick: (String) -> Unit, onClose: () -> Unit) {
    ShaSheet(title = stringResource(R.string.chat_tr_from), onClose = onClose) {
        Column {
            Text(
                stringResource(R.string.chat_tr_from_note),
                Modifier.padding(bottom = 8.dp),
                color = PyTheme.primaryDim,
                style = ChatStyle.mono(9f),
            )
            Box(Modifier.fillMaxWidth().height(1.dp).background(PyTheme.line2))
            // One row per tag, in list order, labelled with its native name. An empty list leaves
            // only the note, the divider and Cancel.
            options.forEach { tag ->
                SheetAction(TranslateTarget.nativeName(tag), PyTheme.fg) { onPick(tag) }
            }
            OneLine(
                stringResource(R.string.common_cancel),
                ChatStyle.mono(11f, FontWeight.ExtraBold),
                PyTheme.primaryDim,
                Modifier.fillMaxWidth().clickableNoRipple(onClose).padding(top = 12.dp, bottom = 4.dp),
            )
        }
    }
}

/**
 * "Download this model?" — asked before a translator model's download: its size, the CDN note until it has
 * been seen, then download or cancel.
 */
@Composable
internal fun ModelDownloadAsk(bytes: Long, onDownload: () -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    ShaSheet(title = stringResource(R.string.chat_tr_model_title), onClose = onClose) {
        Column {
            // Turns the raw byte count into a short, locale-aware size. For example, 30,000,000
            // bytes reads as about "30 MB" in the body text.
            val size = Formatter.formatShortFileSize(ctx, bytes)
            Text(
                stringResource(R.string.chat_tr_model_body, size),
                color = PyTheme.primaryDim,
                style = ChatStyle.mono(10f),
            )
            // Only until the download has been tapped once.
            val showCdn = remember { !TranslationCdnNotice.seen(ctx) }
            if (showCdn) {
                Spacer(Modifier.size(12.dp))
                TranslationCdnNoticeCard()
            }
            Spacer(Modifier.size(14.dp))
            OneLine(
                stringResource(R.string.chat_tr_download),
                ChatStyle.mono(11f, FontWeight.ExtraBold),
                PyTheme.bg,
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .background(PyTheme.primary, PyBox)
                    .clickableNoRipple {
                        Haptics.thock()
                        // The flag is recorded before onDownload runs, so the notice counts as
                        // seen even if the download then fails.
                        TranslationCdnNotice.markSeen(ctx)
                        onDownload()
                    }
                    .padding(vertical = 12.dp),
                align = TextAlign.Center,
            )
            OneLine(
                stringResource(R.string.common_cancel),
                ChatStyle.mono(11f, FontWeight.ExtraBold),
                PyTheme.primaryDim,
                Modifier.fillMaxWidth().clickableNoRipple(onClose).padding(top = 14.dp, bottom = 4.dp),
                align = TextAlign.Center,
            )
        }
    }
}

/** The model-download CDN note. */
@Composable
private fun TranslationCdnNoticeCard() {
    // One warn colour serves the whole card: 7% alpha for the fill, 45% for the border, and full
    // strength for the mark and title.
    val warn = PyTheme.warn
    Row(
        Modifier
            .fillMaxWidth()
            .background(warn.copy(alpha = 0.07f), PyBox)
            .border(1.dp, warn.copy(alpha = 0.45f), PyBox)
            .padding(10.dp),
    ) {
        ShaNoticeMark(ShaRune.NAUTHIZ, warn, size = 20.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.chat_tr_cdn_title),
                color = warn,
                style = ChatStyle.mono(10f, FontWeight.ExtraBold),
            )
            Spacer(Modifier.size(3.dp))
            Text(
                stringResource(R.string.chat_tr_cdn_body),
                color = PyTheme.primaryDim,
                style = ChatStyle.mono(9f),
            )
        }
    }
}

/**
 * In-message card for a link: the site's preview image (when media is set to always show), title and host.
 * A cached preview is used first, otherwise it is fetched once. Tapping the card opens the link.
 */
@Composable
internal fun LinkPreviewCard(url: String) {
    // The state is keyed by url, so a new URL starts again from its own cache lookup instead of
    // keeping the old preview.
    var info by remember(url) { mutableStateOf(LinkPreviewRepo.cached(url)) }
    // Runs once per URL and fetches only on a cache miss. If get returns null, info stays null and
    // the card below is never drawn.
    LaunchedEffect(url) { if (info == null) info = LinkPreviewRepo.get(url) }
    val p = info ?: return
    val uri = LocalUriHandler.current
    Row(
        Modifier
            .padding(top = 6.dp)
            .widthIn(max = 280.dp)
            .fillMaxWidth()
            .border(1.dp, PyTheme.line2, PyBox)
            .clickableNoRipple { runCatching { uri.openUri(url) } }
            .padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The thumbnail and its 8dp gap appear only when a preview image exists and the media
        // setting is ALWAYS. Otherwise the row starts with the text column.
        p.imageUrl?.takeIf { mediaAutoShow() == MediaAutoShow.ALWAYS }?.let {
            ChatPicture(it, crop = true, modifier = Modifier.size(44.dp))
            Spacer(Modifier.width(8.dp))
        }
        Column(Modifier.weight(1f)) {
            // The column has weight 1f, so the title fills the width left beside the 44dp
            // thumbnail, wrapping to at most two lines before the ellipsis.
            Text(p.title, style = ChatStyle.mono(10f, FontWeight.ExtraBold), color = PyTheme.fg, maxLines = 2, overflow = TextOverflow.Ellipsis)
            OneLine(p.host, ChatStyle.mono(8f), PyTheme.faint)
        }
    }
}
