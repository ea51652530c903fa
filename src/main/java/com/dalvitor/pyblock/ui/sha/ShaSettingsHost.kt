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
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.BuildConfig
import com.dalvitor.pyblock.R
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvitor.pyblock.data.nostr.BackupRelays
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.perks.TierGate
import com.dalvitor.pyblock.data.store.EntitlementsStore
import com.dalvitor.pyblock.data.store.ThemeStore
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.pro.PaywallBus
import com.dalvitor.pyblock.ui.screens.pro.PaywallContext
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
    BackHandler { if (page != null) page = null else ShaSettingsBus.close() }
    val p = page
    if (p == null) {
        ShaPage(stringResource(R.string.settings_title), onBack = { ShaSettingsBus.close() }) {
            SetPage.entries.forEach { entry -> SetPageRow(entry) { page = entry } }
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
        }
        SetPage.MESH -> ComposableSingletonsShaSettings.meshSection(this)
        SetPage.ASSISTANT -> AssistantModelCard()
        SetPage.CONNECTION -> {
            var backup by remember { mutableStateOf(BackupRelays.enabled(ctx)) }
            ShaSwitchRow(stringResource(R.string.set_backup_relays), stringResource(R.string.set_backup_relays_help), backup, maxLines = 4) {
                backup = !backup
                BackupRelays.setEnabled(ctx, backup)
            }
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

/** One index row: the page's rune, title and subtitle. */
@Composable
private fun SetPageRow(page: SetPage, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickableNoRipple { Haptics.tap(); onClick() }) {
        Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            SetRuneGlyph(page.rune, Sha.pp, 18.dp)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                ShaLine(page.title().uppercase(), Sha.mono(12f, FontWeight.ExtraBold), Sha.fg)
                Text(page.subtitle(), color = Sha.faint, style = Sha.mono(8f))
            }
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
