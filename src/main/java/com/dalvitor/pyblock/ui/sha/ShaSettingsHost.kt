package com.dalvitor.pyblock.ui.sha

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.BuildConfig
import com.dalvitor.pyblock.R
import androidx.lifecycle.viewmodel.compose.viewModel
import android.text.format.Formatter
import com.dalvitor.pyblock.data.assistant.AssistantPrefs
import com.dalvitor.pyblock.data.assistant.AssistantState
import com.dalvitor.pyblock.data.assistant.LocalAssistant
import com.dalvitor.pyblock.data.assistant.UnavailableReason
import com.dalvitor.pyblock.data.chat.MediaAutoShow
import com.dalvitor.pyblock.data.chat.TranslateTarget
import com.dalvitor.pyblock.data.chat.TranslationModels
import com.dalvitor.pyblock.data.nostr.BackupRelays
import com.dalvitor.pyblock.data.nostr.ChatShred
import com.dalvitor.pyblock.data.nostr.DmFs
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.perks.TierGate
import com.dalvitor.pyblock.data.store.EntitlementsStore
import com.dalvitor.pyblock.data.store.ThemeStore
import com.dalvitor.pyblock.push.ChatPushPrefs
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.pro.PaywallBus
import com.dalvitor.pyblock.ui.screens.pro.PaywallContext
import com.dalvitor.pyblock.ui.screens.chat.ShaSheet
import com.dalvitor.pyblock.ui.screens.chat.mediaAutoShow
import com.dalvitor.pyblock.ui.screens.chat.setMediaAutoShow
import com.dalvitor.pyblock.ui.screens.pro.ProSection
import com.dalvitor.pyblock.ui.screens.settings.LinkedDevicesSection
import com.dalvitor.pyblock.ui.theme.PyPalettes

/**
 * The settings console that RootScaffold lays over every screen while [ShaSettingsBus] is open:
 * an index of the [SetPage]s, each opening its page of sections. Back (or "✕") leaves a page
 * for the index, then closes the console.
 */
@Composable
fun ShaSettingsHost() {
    val open by ShaSettingsBus.open.collectAsState()
    // The page survives closing, so the console reopens where it was left.
    var page by rememberSaveable { mutableStateOf<SetPage?>(null) }
    if (!open) return
    // The console may open before the chat tab, whose invitation otherwise loads the saved switches.
    AssistantPrefs.init(LocalContext.current)
    BackHandler { if (page != null) page = null else ShaSettingsBus.close() }
    val p = page
    if (p == null) {
        ShaPage(stringResource(R.string.settings_title), onBack = { ShaSettingsBus.close() }) {
            val shield by AssistantPrefs.shieldRules.collectAsState()
            val shieldState = stringResource(if (shield) R.string.as_idx_shield_on else R.string.as_idx_shield_off)
            SetPage.entries.forEach { entry -> SetPageRow(entry, shieldState.takeIf { entry == SetPage.ASSISTANT }) { page = entry } }
        }
    } else {
        ShaPage(p.title(), onBack = { page = null }) {
            ShaNote(p.subtitle())
            Spacer(Modifier.height(12.dp))
            SetPageBody(p)
        }
    }
}

/** The sections each page shows. */
@Composable
private fun ColumnScope.SetPageBody(page: SetPage) {
    val ctx = LocalContext.current
    when (page) {
        SetPage.MEMBERSHIP -> {
            ProSection(PaywallContext.membership)
            Spacer(Modifier.height(20.dp))
            LinkedDevicesSection()
        }
        SetPage.SECURITY -> ComposableSingletonsShaSettings.stayingSafeSection(this)
        SetPage.WALLET -> ComposableSingletonsShaSettings.payJoinSection(this)
        SetPage.CHAT -> {
            val client: NostrClient = viewModel()
            ShaChatIdentitySection(client)
            SetDivider()
            ShaHandleSection(client) { PaywallBus.present(PaywallContext.gate(TierGate.HANDLE)) }
            SetDivider()
            ChatRows()
        }
        SetPage.MESH -> ComposableSingletonsShaSettings.meshSection(this)
        SetPage.ASSISTANT -> {
            val shield by AssistantPrefs.shieldRules.collectAsState()
            ShaSwitchRow(stringResource(R.string.as_row_shield_rules), stringResource(R.string.as_row_shield_rules_note), shield, maxLines = 4) {
                AssistantPrefs.setShieldRules(ctx, !shield)
            }
            // Why the assistant can't answer yet; the model card below refreshes the availability.
            val state by LocalAssistant.availability.collectAsState()
            val why = (state as? AssistantState.Unavailable)?.reason
            ShaNote(when (why) {
                null -> stringResource(R.string.as_status_ready)
                UnavailableReason.MODEL_NOT_READY -> modelStatusText()
                UnavailableReason.DEVICE_NOT_ELIGIBLE -> stringResource(R.string.as_why_device_not_eligible)
                UnavailableReason.SYSTEM_OFF -> stringResource(R.string.as_why_system_off)
                UnavailableReason.LANGUAGE -> stringResource(R.string.as_why_language)
                else -> stringResource(R.string.as_why_other)
            }, if (why == null) Sha.ok else Sha.warn)
            AssistantModelCard()
        }
        SetPage.CONNECTION -> {
            var backup by remember { mutableStateOf(BackupRelays.enabled(ctx)) }
            ShaSwitchRow(stringResource(R.string.set_backup_relays), stringResource(R.string.set_backup_relays_help), backup, maxLines = 4) {
                backup = !backup
                BackupRelays.setEnabled(ctx, backup)
            }
            // One relay a line; BackupRelays keeps the valid ones, up to five.
            var relays by remember { mutableStateOf(BackupRelays.urls(ctx).joinToString("\n")) }
            BasicTextField(
                relays, { relays = it; BackupRelays.setUrls(ctx, it.lines()) },
                Modifier.fillMaxWidth().border(1.dp, Sha.line, Sha.shape).padding(8.dp),
                textStyle = Sha.mono(11f).copy(color = Sha.fg), cursorBrush = SolidColor(Sha.pp),
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Uri),
            )
        }
        SetPage.APPEARANCE -> {
            ComposableSingletonsShaSettings.displaySection(this)
            PalettePicker()
        }
        SetPage.ABOUT -> {
            ShaKv(stringResource(R.string.settings_version), BuildConfig.VERSION_NAME)
        }
    }
}

/**
 * The CHAT page's message settings: translation language and downloaded models, media shown
 * without a tap, notifications, forward secrecy, and deleting all chat data.
 */
@Composable
private fun ChatRows() {
    val ctx = LocalContext.current
    val target by TranslateTarget.choice.collectAsState()
    val languages = TranslateTarget.languages
    SetChoiceRow(
        stringResource(R.string.set_tr_target), stringResource(R.string.set_tr_target_sub),
        listOf(stringResource(R.string.set_tr_app_lang)) + languages.map { it.native },
        languages.indexOfFirst { it.code == target } + 1,
    ) { TranslateTarget.set(ctx, languages.getOrNull(it - 1)?.code) }
    var models by remember { mutableStateOf(TranslationModels.totalBytes(ctx)) }
    ShaKv(stringResource(R.string.set_tr_models),
        if (models > 0) Formatter.formatShortFileSize(ctx, models) else stringResource(R.string.set_tr_models_none))
    if (models > 0) ShaSheetButton(stringResource(R.string.set_tr_delete), Sha.danger) {
        TranslationModels.deleteAll(ctx)
        models = TranslationModels.totalBytes(ctx)
    }
    SetDivider()
    val modes = listOf(MediaAutoShow.ALWAYS, MediaAutoShow.CONTACTS, MediaAutoShow.NEVER)
    SetChoiceRow(
        stringResource(R.string.media_auto_title), stringResource(R.string.media_auto_sub),
        listOf(R.string.media_auto_always, R.string.media_auto_contacts, R.string.media_auto_never).map { stringResource(it) },
        modes.indexOf(mediaAutoShow()),
    ) { setMediaAutoShow(ctx, modes[it]) }
    var showText by remember { mutableStateOf(ChatPushPrefs.showText(ctx)) }
    ShaSwitchRow(stringResource(R.string.f5push_set_text), stringResource(R.string.f5push_set_text_sub), showText, maxLines = 4) {
        showText = !showText
        ChatPushPrefs.setShowText(ctx, showText)
    }
    var mentions by remember { mutableStateOf(ChatPushPrefs.mentionPush(ctx)) }
    ShaSwitchRow(stringResource(R.string.f5push_set_mentions), stringResource(R.string.f5push_set_mentions_sub), mentions) {
        mentions = !mentions
        ChatPushPrefs.setMentionPush(ctx, mentions)
    }
    var fs by remember { mutableStateOf(DmFs.enabled(ctx)) }
    ShaSwitchRow(stringResource(R.string.fs_title), stringResource(R.string.fs_sub), fs, maxLines = 4) {
        fs = !fs
        DmFs.setEnabled(ctx, fs)
    }
    SetDivider()
    var shred by remember { mutableStateOf(false) }
    ShaLinkRow("✕", stringResource(R.string.set_chat_delete), stringResource(R.string.set_chat_delete_sub), Sha.danger) { shred = true }
    if (shred) ConfirmSheet(
        stringResource(R.string.set_chat_delete), stringResource(R.string.set_chat_delete_sub), stringResource(R.string.set_chat_delete),
        danger = true, onConfirm = { ChatShred.wipe(ctx); ChatShred.restartApp(ctx) }, onDismiss = { shred = false },
    )
}

/** A setting with one of [options]: its row shows the [chosen] one, a tap opens the sheet to pick another. */
@Composable
private fun SetChoiceRow(title: String, sub: String, options: List<String>, chosen: Int, onPick: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    ShaCommandRow("◇", title, options[chosen]) { open = true }
    if (open) ShaSheet(title, onClose = { open = false }) {
        ShaNote(sub)
        options.forEachIndexed { i, option ->
            ShaSheetButton(option, if (i == chosen) Sha.pp else Sha.ppDim, filled = i == chosen) { onPick(i); open = false }
        }
    }
}

/** One index row: the page's rune, title and subtitle, and its [state] when it has one. */
@Composable
private fun SetPageRow(page: SetPage, state: String?, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickableNoRipple { Haptics.tap(); onClick() }) {
        Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            SetRuneGlyph(page.rune, Sha.pp, 18.dp)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                ShaLine(page.title().uppercase(), Sha.mono(12f, FontWeight.ExtraBold), Sha.fg)
                Text(page.subtitle(), color = Sha.faint, style = Sha.mono(8f))
            }
            if (state != null) ShaLine(state, Sha.mono(9f), Sha.ppDim, Modifier.padding(end = 10.dp))
            Text("›", color = Sha.faint, style = Sha.mono(14f))
        }
        SetDivider()
    }
}

/** [rune] drawn as its line segments on the 0..100 grid. */
@Composable
private fun SetRuneGlyph(rune: SetRune, color: Color, size: Dp) {
    Canvas(Modifier.size(size)) {
        val k = this.size.minDimension / 100f
        val stroke = (this.size.minDimension / 9f).coerceAtLeast(1f)
        rune.segments.forEach { s ->
            drawLine(color, Offset(s[0] * k, s[1] * k), Offset(s[2] * k, s[3] * k), stroke, StrokeCap.Square)
        }
    }
}

/**
 * The accent palettes of [PyPalettes]: a free one is taken at once, a paid one only on the whale
 * tier; otherwise the paywall opens on the themes gate and the choice stays.
 */
@Composable
private fun PalettePicker() {
    ShaSectionLabel(stringResource(R.string.settings_theme))
    val current = ThemeStore.effectivePaletteId
    PyPalettes.all.forEach { palette ->
        Row(
            Modifier.fillMaxWidth()
                .clickableNoRipple {
                    Haptics.select()
                    if (!ThemeStore.select(palette.id, EntitlementsStore.isWhale)) {
                        PaywallBus.present(PaywallContext.gate(TierGate.THEMES))
                    }
                }
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(18.dp).background(palette.primary, Sha.shape)
                .border(1.dp, if (palette.id == current) Sha.fg else Color.Transparent, Sha.shape))
            Spacer(Modifier.width(12.dp))
            ShaLine(palette.name, Sha.mono(11f, FontWeight.ExtraBold), if (palette.id == current) Sha.pp else Sha.fg, Modifier.weight(1f))
            ShaLine(
                if (palette.id == current) "✓" else if (palette.free) stringResource(R.string.shaset_free) else stringResource(R.string.settings_premium_whale),
                Sha.mono(9f), if (palette.id == current) Sha.ok else Sha.faint,
            )
        }
        SetDivider()
    }
}
