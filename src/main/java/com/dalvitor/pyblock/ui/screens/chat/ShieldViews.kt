/*
 * Turns a chat message into a scam warning line and manages the on-device assistant around that
 * line. ShieldLine runs a rule check off the main thread and asks the local model only when the
 * rules' gate allows it and the assistant is ready. It merges both results into one shown verdict
 * and opens a sheet whose actions block, block and report, or dismiss the warning for that
 * message. AssistantInvitation offers the assistant once, and AssistantKeepWarm ties loading and
 * prewarming to the lifecycle; all of them read shared state from AssistantPrefs and
 * LocalAssistant flows.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.assistant.AssistantFeature
import com.dalvitor.pyblock.data.assistant.AssistantPrefs
import com.dalvitor.pyblock.data.assistant.AssistantState
import com.dalvitor.pyblock.data.assistant.LocalAssistant
import com.dalvitor.pyblock.data.assistant.NoteLanguage
import com.dalvitor.pyblock.data.assistant.ScamRequest
import com.dalvitor.pyblock.data.assistant.ScamShield
import com.dalvitor.pyblock.data.assistant.ScamShield.Ctx
import com.dalvitor.pyblock.data.assistant.ScamShield.Risk
import com.dalvitor.pyblock.data.assistant.ScamShield.Signals
import com.dalvitor.pyblock.data.assistant.ScamShield.Verdict
import com.dalvitor.pyblock.data.assistant.ScamVerdict
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.ShaRune
import com.dalvitor.pyblock.ui.sha.ShaRuneGlyph
import com.dalvitor.pyblock.ui.sha.ShaSheetButton
import com.dalvitor.pyblock.ui.theme.PyTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * The scam-shield line under a message, its explanation sheet, and the AI
 * assistant's invitation and keep-warm. The sheet's block actions go to the
 * caller through onBlock.
 */
@Composable
fun ShieldLine(
    messageId: String,
    text: String,
    authorName: String?,
    authorPubkey: String,
    where: Ctx,
    onBlock: (report: Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // These flows are collected before any early return, so a change to any of them, such as
    // turning the shield back on, recomposes this line even while it is hidden.
    val shieldOn by AssistantPrefs.shieldRules.collectAsState()
    val dismissed by AssistantPrefs.dismissed.collectAsState()
    val shieldAi by AssistantPrefs.shieldAi.collectAsState()
    val avail by LocalAssistant.availability.collectAsState()
    val ctx = LocalContext.current
    // A message id lands in the dismissed set through the sheet's OK action, which hides the line
    // for good.
    if (!shieldOn || messageId in dismissed) return
    // The context registered for this message wins over the passed-in `where`.
    val effective = ScamShield.contextOf(messageId) ?: where

    // Rule check off the main thread; nothing shows until it's done.
    val result = produceState<Pair<Verdict, Signals?>?>(null, messageId, text, authorName, effective) {
        // The check reruns when the message id, text, author name or effective context changes,
        // and its result replaces the null initial value.
        value = withContext(Dispatchers.Default) { scamCheck(ctx, text, authorName, authorPubkey, effective) }
    }.value
    // The state stays null until the first check finishes, so nothing is drawn before then.
    val (ruleVerdict, signals) = result ?: return
    // Load the ruleset once; it feeds both the AI gate and the merge.
    val rules = remember { ScamShield.rules(ctx) } ?: return
    // The gate is recomputed only when the rule verdict, message id or context changes.
    val aiGate = remember(ruleVerdict, messageId, effective) { ScamShield.aiGate(ruleVerdict, signals, effective, text, rules) }

    // The local AI's verdict for this message, asked only when the gate allows it.
    val aiVerdict = remember(messageId, text, authorName, effective) { mutableStateOf<ScamVerdict?>(null) }
    // The model is used only when Shield AI is on, the assistant reports Ready and the scam-check
    // feature is ready.
    val canAi = shieldAi && avail == AssistantState.Ready && LocalAssistant.ready(AssistantFeature.SCAM_CHECK)
    if (aiGate && canAi) {
        LaunchedEffect(messageId, text, authorName, effective) {
            // The DM flag is true only for Ctx.DM, and a null author name is sent as an empty
            // string.
            aiVerdict.value = LocalAssistant.check(ScamRequest(text, authorName.orEmpty(), effective == Ctx.DM, effective), messageId).verdict
        }
    }
    // An AI verdict is dropped again as soon as canAi turns false, and its reason is kept only if
    // NoteLanguage.ok accepts it for the app language; otherwise the reason is an empty string.
    val aiAnswer = if (canAi) aiVerdict.value?.let { v ->
        ScamShield.AiAnswer(v.risk, v.kind, v.reason.takeIf { NoteLanguage.ok(it, LocalAssistant.appLanguage()) }.orEmpty())
    } else null

    var sheetOpen by remember { mutableStateOf(false) }
    // Without signals the impersonation flag passed to merge is false.
    val shown = ScamShield.merge(ruleVerdict, aiAnswer, effective, rules, signals != null && signals.impersonating)
    // Nothing is drawn when the merged verdict has no line key or a risk of NONE.
    val key = shown.line ?: return
    if (shown.risk == Risk.NONE) return
    // HIGH risk uses the danger color, and any other shown risk uses the warning color.
    val color = if (shown.risk == Risk.HIGH) PyTheme.danger else PyTheme.warn
    val label = stringResource(shieldLine(key))

    // The width is capped at 300dp, and a tap opens the sheet with a haptic tap.
    Row(
        modifier
            .widthIn(max = 300.dp)
            .padding(top = 3.dp)
            .clickableNoRipple(label) { Haptics.tap(); sheetOpen = true },
        verticalAlignment = Alignment.Top,
    ) {
        ShaRuneGlyph(ShaRune.HAGALAZ, color, 11.dp, Modifier.padding(top = 1.dp))
        Spacer(Modifier.width(5.dp))
        Text(label, color = color, style = ChatStyle.mono(8f, FontWeight.ExtraBold))
    }
    if (sheetOpen) {
        val raisedByAi = shown.raisedByAi
        // The AI's key comes first when the AI raised the warning, followed by the rule reasons'
        // wire keys, and duplicates are removed. For example, AI "pressure" with rules
        // ["pressure", "doubling"] shows two explanations, pressure then doubling.
        val reasons = buildList {
            if (raisedByAi) add(key)
            addAll(ruleVerdict.reasons.map { it.wire })
        }.distinct().map { stringResource(shieldExplain(it)) }
        ShaSheet(stringResource(R.string.shield_sheet_title), color, { sheetOpen = false }) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // What the local model itself said about this message, apart from
                // the reasons the rules matched.
                shown.aiNote?.let { note ->
                    Column {
                        Text(
                            stringResource(R.string.shield_ai_note_label), color = PyTheme.primaryDim,
                            letterSpacing = 1.sp, style = ChatStyle.mono(7f, FontWeight.ExtraBold),
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(note, color = PyTheme.fg, style = ChatStyle.mono(9f))
                    }
                }
                reasons.forEach { Text(it, color = PyTheme.fg, style = ChatStyle.mono(10f)) }
                // The footnote uses the AI wording when the warning was raised by the model.
                Text(stringResource(if (raisedByAi) R.string.shield_sheet_note_ai else R.string.shield_sheet_note), color = PyTheme.faint, style = ChatStyle.mono(8f))
                Text(stringResource(R.string.shield_sheet_actions), color = PyTheme.faint, style = ChatStyle.mono(8f))
                Column {
                    // Every action closes the sheet first; here false means block only, and true
                    // on the next action means block and report.
                    SheetAction(stringResource(R.string.shield_block), PyTheme.danger) { sheetOpen = false; onBlock(false) }
                    SheetAction(stringResource(R.string.shield_block_report), PyTheme.danger) { sheetOpen = false; onBlock(true) }
                    // Dismissing is stored per message id, which makes the check at the top return
                    // early from then on.
                    SheetAction(stringResource(R.string.shield_ok), PyTheme.fg) { sheetOpen = false; AssistantPrefs.dismiss(ctx, messageId) }
                }
            }
        }
    }
}

/**
 * Maps a reason's wire key to the short warning label, and any key not listed, such as an unknown
 * kind from the model, falls back to the generic AI label.
 */
private fun shieldLine(key: String): Int = when (key) {
    "doubling" -> R.string.shield_doubling
    "pressure" -> R.string.shield_pressure
    "seed_request" -> R.string.shield_seed_request
    "wallet_verify" -> R.string.shield_wallet_verify
    "phishing_link" -> R.string.shield_phishing
    "impersonation" -> R.string.shield_impersonation
    "giveaway" -> R.string.shield_giveaway
    "fake_support" -> R.string.shield_fake_support
    "injection" -> R.string.shield_injection
    "seed_shared" -> R.string.shield_seed_pasted
    else -> R.string.shield_ai_other
}

/**
 * Uses the same keys as shieldLine but returns the longer explanation shown in the sheet, with the
 * same generic fallback.
 */
private fun shieldExplain(key: String): Int = when (key) {
    "doubling" -> R.string.shield_x_doubling
    "pressure" -> R.string.shield_x_pressure
    "seed_request" -> R.string.shield_x_seed_request
    "wallet_verify" -> R.string.shield_x_wallet_verify
    "phishing_link" -> R.string.shield_x_phishing_link
    "impersonation" -> R.string.shield_x_impersonation
    "giveaway" -> R.string.shield_x_giveaway
    "fake_support" -> R.string.shield_x_fake_support
    "injection" -> R.string.shield_x_injection
    "seed_shared" -> R.string.shield_x_seed_shared
    else -> R.string.shield_x_ai_other
}

/**
 * The first-use sheet for the assistant: turning it on calls onTurnOn and then
 * closes; "not now" just closes.
 */
@Composable
fun AssistantFirstUseSheet(onTurnOn: () -> Unit, onClose: () -> Unit) {
    ShaSheet(stringResource(R.string.as_first_title), PyTheme.primary, onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.as_first_body), color = PyTheme.fg, style = ChatStyle.mono(10f))
            Text(stringResource(R.string.as_first_what), color = PyTheme.fg, style = ChatStyle.mono(10f))
            Spacer(Modifier.height(4.dp))
            // onTurnOn runs before onClose, so the features are enabled before the sheet is
            // removed.
            ShaSheetButton(stringResource(R.string.as_turn_on), PyTheme.primary, filled = true) { Haptics.tap(); onTurnOn(); onClose() }
            ShaSheetButton(stringResource(R.string.as_not_now), PyTheme.primaryDim) { Haptics.tap(); onClose() }
        }
    }
}

/**
 * Raises the first-use sheet once, when the assistant is ready and none of the
 * AI features is on yet; showing it spends the invitation. Turning on records
 * consent and enables Shield AI and Send-with-AI together.
 */
@Composable
fun AssistantInvitation() {
    val ctx = LocalContext.current
    val avail by LocalAssistant.availability.collectAsState()
    val invited by AssistantPrefs.invited.collectAsState()
    val shieldAi by AssistantPrefs.shieldAi.collectAsState()
    val sendAi by AssistantPrefs.sendAi.collectAsState()
    // Load the prefs and probe the assistant's availability on entry.
    LaunchedEffect(Unit) { AssistantPrefs.init(ctx); LocalAssistant.refresh(ctx) }
    var show by remember { mutableStateOf(false) }
    // The sheet is eligible only when the assistant is Ready, no invitation has been spent yet,
    // and neither AI feature is on.
    val eligible = avail == AssistantState.Ready && !invited && !shieldAi && !sendAi
    // The invitation is marked spent before the sheet appears, so closing it with "not now" never
    // offers it again. That flips eligible to false, but show stays true until onClose.
    LaunchedEffect(eligible) { if (eligible) { AssistantPrefs.setInvited(ctx); show = true } }
    if (show) {
        // Turning on records consent and enables both features, which also keeps eligible false
        // from then on.
        AssistantFirstUseSheet(
            onTurnOn = {
                AssistantPrefs.setConsented(ctx)
                AssistantPrefs.setShieldAi(ctx, true)
                AssistantPrefs.setSendAi(ctx, true)
            },
            onClose = { show = false },
        )
    }
}

/**
 * Keeps the assistant loaded while the app is resumed and releases it on pause,
 * and prewarms the scam check while resumed with Shield AI on.
 */
@Composable
fun AssistantKeepWarm() {
    val lifecycle = LocalLifecycleOwner.current
    val resumed = remember { mutableStateOf(false) }
    DisposableEffect(lifecycle) {
        // One flag object is shared by every keepWarm call and by the disposable, so both work on
        // the same value.
        val retained = Ref.BooleanRef()
        fun retain(value: Boolean) = keepWarm(retained, value)
        val obs = LifecycleEventObserver { _, e ->
            when (e) {
                // On resume the assistant is retained before resumed is set, and on pause it is
                // released before resumed is cleared.
                Lifecycle.Event.ON_RESUME -> { retain(true); resumed.value = true }
                Lifecycle.Event.ON_PAUSE -> { retain(false); resumed.value = false }
                else -> {}
            }
        }
        // An observer added to a lifecycle that is already resumed receives ON_RESUME right away,
        // so the assistant is retained without waiting for the next resume.
        lifecycle.lifecycle.addObserver(obs)
        // The disposable ends this effect, which restarts whenever the lifecycle owner changes.
        KeepWarmDisposable(lifecycle, obs, retained, resumed)
    }
    val avail by LocalAssistant.availability.collectAsState()
    val shieldAi by AssistantPrefs.shieldAi.collectAsState()
    // Keyed on availability too, so an assistant that becomes available while resumed with Shield
    // AI on is prewarmed without a new resume.
    LaunchedEffect(resumed.value, avail, shieldAi) {
        if (resumed.value && shieldAi) LocalAssistant.prewarm(AssistantFeature.SCAM_CHECK)
    }
}
