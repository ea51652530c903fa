/*
 * Shows the on-device assistant model's state as a Compose card and offers the action that fits
 * that state. It collects two flows, assistant availability and download state, and draws one of
 * four views. An installed model gets its size and a two-tap delete. A running or verifying
 * download gets a progress bar with pause and cancel. A paused download gets resume and cancel.
 * Idle or failed gets a description, any error and a download or retry button. Buttons only call
 * AssistantModelDownload, and the card redraws when its state flow emits; modelStatusText reads
 * the same flow for a one-line reason.
 */
package com.dalvitor.pyblock.ui.sha

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.assistant.AssistantModel
import com.dalvitor.pyblock.data.assistant.AssistantState
import com.dalvitor.pyblock.data.assistant.LocalAssistant
import com.dalvitor.pyblock.data.assistant.UnavailableReason
import com.dalvitor.pyblock.data.download.AssistantModelDownload
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple

/**
 * On-device model management: download, progress, pause/resume, cancel and delete.
 */
@Composable
fun AssistantModelCard() {
    val context = LocalContext.current
    // If no manifest can be loaded, the whole card renders nothing. remember keeps the loaded
    // value for this composition, so recompositions do not reload it.
    val manifest = remember { AssistantModel.manifest(context) } ?: return

    val availability by LocalAssistant.availability.collectAsState()
    // Both collectAsState calls recompose the card on every emission, which is what moves it
    // between the branches below.
    val download by AssistantModelDownload.state.collectAsState()

    // Bring the download state up to date.
    LaunchedEffect(Unit) { AssistantModelDownload.sync(context) }

    // Re-check availability when the download finishes or goes idle.
    LaunchedEffect(download) {
        // Keyed on download, so this reruns on every state change. Only Done and Idle trigger a
        // refresh, which leaves Running, Paused, Verifying and Failed without one.
        if (download is AssistantModelDownload.State.Done || download is AssistantModelDownload.State.Idle) {
            LocalAssistant.refresh(context)
        }
    }

    // Nothing to offer on an ineligible device, unless a download failed or the
    // model is already installed.
    val ineligible = availability == AssistantState.Unavailable(UnavailableReason.DEVICE_NOT_ELIGIBLE)
    // For example, an ineligible device that already holds the model still shows the card, so the
    // model can be deleted there.
    if (ineligible && download !is AssistantModelDownload.State.Failed && !AssistantModel.installed(context, manifest)) return

    // Formatted once and reused by the about text, the NO_SPACE error and the download label.
    val size = fmt(context, manifest.size)
    // Any one of three signals counts as installed. A Ready assistant therefore shows the delete
    // view whatever the download state says.
    val present = download is AssistantModelDownload.State.Done ||
        availability == AssistantState.Ready ||
        AssistantModel.installed(context, manifest)

    Box(Modifier.fillMaxWidth().height(1.dp).background(Sha.line))
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            stringResource(R.string.as_model_title),
            style = Sha.mono(9f, FontWeight.ExtraBold),
            color = Sha.ppDim,
            letterSpacing = 2.sp,
        )

        if (present) {
            // Installed: the size on the phone and a delete button.
            Text(
                stringResource(R.string.as_model_on_phone, fmt(context, AssistantModel.bytesOnPhone(context))),
                style = Sha.mono(9f),
                color = Sha.fg,
            )
            // Delete takes two taps: the first one arms it.
            var armed by remember { mutableStateOf(false) }
            // armed lives in remember inside this branch, so it survives recompositions while the
            // model stays installed. No code here sets it back to false.
            Pill(
                if (armed) stringResource(R.string.as_model_delete_again) else stringResource(R.string.as_model_delete),
                Sha.danger,
                filled = armed,
            ) {
                if (armed) AssistantModelDownload.deleteModel(context) else armed = true
            }
            // Leaving the Column early keeps the installed view from also drawing progress or
            // download buttons.
            return@Column
        }

        when (val d = download) {
            is AssistantModelDownload.State.Running,
            AssistantModelDownload.State.Verifying -> {
                // Only Running carries real byte counts; the destructuring gives both branches one
                // done/total pair.
                val (done, total) = when (d) {
                    is AssistantModelDownload.State.Running -> d.done to d.total
                    // Verifying has no byte counts of its own: show a full bar.
                    else -> manifest.size to manifest.size
                }
                Text(
                    if (d is AssistantModelDownload.State.Verifying) stringResource(R.string.as_model_verifying)
                    else stringResource(R.string.as_model_progress, fmt(context, done), fmt(context, total)),
                    style = Sha.mono(9f),
                    color = Sha.fg,
                )
                // For Verifying, done equals total, so the bar draws full.
                Progress(done, total)
                // Verifying shows no buttons; pause and cancel are offered only while bytes are
                // arriving.
                if (d is AssistantModelDownload.State.Running) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Pill(stringResource(R.string.as_model_pause), Sha.pp) { AssistantModelDownload.pause(context) }
                        Pill(stringResource(R.string.as_model_cancel), Sha.faint) { AssistantModelDownload.cancel(context) }
                    }
                }
            }

            is AssistantModelDownload.State.Paused -> {
                // Paused: show how far it got, and offer to resume or cancel.
                Text(
                    stringResource(R.string.as_model_paused, fmt(context, d.done), fmt(context, d.total)),
                    style = Sha.mono(9f),
                    color = Sha.fg,
                )
                Progress(d.done, d.total)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Pill(stringResource(R.string.as_model_resume), Sha.pp, filled = true) {
                        // Resume calls the same start as a fresh download.
                        AssistantModelDownload.start(context)
                    }
                    Pill(stringResource(R.string.as_model_cancel), Sha.faint) { AssistantModelDownload.cancel(context) }
                }
            }

            else -> {
                // Idle or Failed: description, any error, and the download button.
                Text(
                    stringResource(R.string.as_model_about, size, manifest.license),
                    style = Sha.mono(9f),
                    color = Sha.fg,
                )
                Text(
                    stringResource(R.string.as_model_wifi),
                    style = Sha.mono(8f),
                    color = Sha.faint,
                )

                // The safe cast yields null for Idle or any other state that reaches this branch,
                // and that drives the error text and the button label.
                val failed = d as? AssistantModelDownload.State.Failed
                if (failed != null) {
                    Text(
                        when (failed.why) {
                            AssistantModelDownload.Why.NETWORK -> stringResource(R.string.as_model_err_network)
                            AssistantModelDownload.Why.BAD_HASH -> stringResource(R.string.as_model_err_hash)
                            AssistantModelDownload.Why.NO_SPACE -> stringResource(R.string.as_model_err_space, size)
                            AssistantModelDownload.Why.LOW_RAM -> stringResource(R.string.as_model_err_ram)
                            // The when is used as a value over an enum, so it must cover every
                            // Why. A new Why value will not compile until it gets a message here.
                            AssistantModelDownload.Why.NO_MANIFEST -> stringResource(R.string.as_why_other)
                        },
                        style = Sha.mono(8f, FontWeight.ExtraBold),
                        color = Sha.danger,
                    )
                }

                // Only offer to throw away what is actually there.
                val haveParts = failed?.why == AssistantModelDownload.Why.NETWORK &&
                    AssistantModel.partFile(context, manifest).let { it.isFile && it.length() > 0L }
                // haveParts needs both a NETWORK failure and a non-empty part file. A BAD_HASH
                // failure, for instance, never shows cancel here.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The label reads Retry after a failure; otherwise it reads Download together
                    // with the formatted model size.
                    Pill(
                        if (failed != null) stringResource(R.string.as_model_retry)
                        else stringResource(R.string.as_model_download, size),
                        Sha.pp, filled = true,
                    ) { AssistantModelDownload.start(context) }
                    if (haveParts) {
                        Pill(stringResource(R.string.as_model_cancel), Sha.faint) { AssistantModelDownload.cancel(context) }
                    }
                }
            }
        }
    }
}

/** Short status text for why the assistant can't answer yet, based on the model download state. */
@Composable
fun modelStatusText(): String {
    val download by AssistantModelDownload.state.collectAsState()
    // Running reports a whole percent. With done 50 000 000 and total 200 000 000, the Long math
    // gives 25. Multiplying before dividing keeps small ratios from dropping to 0, and a total of
    // 0 or below reports 0 instead of dividing by zero.
    return when (val d = download) {
        is AssistantModelDownload.State.Running ->
            stringResource(R.string.as_why_model_downloading, if (d.total > 0) (d.done * 100 / d.total).toInt() else 0)
        // Verifying has no counts, so it reports 100.
        AssistantModelDownload.State.Verifying ->
            stringResource(R.string.as_why_model_downloading, 100)
        else -> stringResource(R.string.as_why_model_missing)
    }
}

@Composable
private fun Progress(done: Long, total: Long) {
    // For example, done 30 and total 120 gives 0.25. Clamping keeps a done above total within the
    // track, and a total of 0 or below draws an empty bar.
    val frac = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
    // The outer box is the grey track; the inner box fills frac of its width.
    Box(Modifier.fillMaxWidth().height(4.dp).background(Sha.line, Sha.shape)) {
        Box(Modifier.fillMaxWidth(frac).height(4.dp).background(Sha.pp, Sha.shape))
    }
}

@Composable
private fun Pill(label: String, color: Color, filled: Boolean = false, onClick: () -> Unit) {
    val base = Sha.mono(10f, FontWeight.ExtraBold)
    // A filled pill draws its text in the background color on a solid fill of color. An outlined
    // pill draws its text in color inside a border at 60% alpha.
    val ink = if (filled) Sha.bg else color
    // The modifier order matters. The clickable comes before the padding, so the padded area is
    // part of the tap target. The background or border also comes before the padding, so it spans
    // the padded size. The semantics role marks the text as a button for accessibility services.
    ShaLine(
        label,
        base,
        ink,
        Modifier
            .semantics { role = Role.Button }
            .then(if (filled) Modifier.background(color, Sha.shape) else Modifier.border(1.dp, color.copy(alpha = 0.6f), Sha.shape))
            .clickableNoRipple { Haptics.tap(); onClick() }
            .padding(horizontal = 14.dp, vertical = 9.dp),
    )
}

/** Human-readable short file size. */
private fun fmt(context: Context, bytes: Long): String = Formatter.formatShortFileSize(context, bytes)
