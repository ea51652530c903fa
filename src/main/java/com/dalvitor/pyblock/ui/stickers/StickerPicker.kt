/*
 * Shows the sticker picker as a bottom sheet. Its tabs are an optional recents tab followed by the
 * catalog sections, and the selected tab decides which rows the vertical feed shows: one title
 * row, then rows of up to four stickers. A tap on a sticker goes through `onPick`. If the current
 * plan cannot send that sticker, it opens the paywall for the sticker's tier. Otherwise it saves
 * the sticker to recents, sends its code and closes the sheet. The paywall is sheet-local state,
 * drawn after the sheet whenever it is non-null and cleared by its own dismiss callback.
 */
package com.dalvitor.pyblock.ui.stickers

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.chat.StickerCatalog
import com.dalvitor.pyblock.data.chat.StickerRef
import com.dalvitor.pyblock.data.chat.StickerTier
import com.dalvitor.pyblock.data.perks.TierGate
import com.dalvitor.pyblock.data.store.EntitlementsStore
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.chat.ChatStyle
import com.dalvitor.pyblock.ui.screens.chat.OneLine
import com.dalvitor.pyblock.ui.screens.pro.ContextualPaywall
import com.dalvitor.pyblock.ui.screens.pro.PaywallContext
import com.dalvitor.pyblock.ui.sha.ShaBottomSheet
import com.dalvitor.pyblock.ui.theme.PyBox
import com.dalvitor.pyblock.ui.theme.PyTheme
import kotlinx.coroutines.launch

/** Tab virtual de stickers recientes; no forma parte del catálogo. */
private const val RECENT = "recent"

/** Título de la etiqueta de nivel. */
@Composable
private fun tierTitle(tier: StickerTier): String = when (tier) {
    // The `when` covers every tier with no `else` branch, so adding a `StickerTier` value will not
    // compile until it gets a label here.
    StickerTier.BASIC -> stringResource(R.string.stk_basic)
    StickerTier.PRO -> stringResource(R.string.stk_pro)
    StickerTier.WHALE -> stringResource(R.string.stk_whale)
}

/**
 * Nivel requerido por una sección. `recent` ⇒ BASIC; las secciones no
 * reconocidas ⇒ WHALE.
 */
private fun sectionTier(section: String): StickerTier = when (section) {
    // The recents tab is treated as BASIC whatever stickers it holds, so its tab colour and title
    // lock follow BASIC even if it contains PRO or WHALE stickers. Each cell still checks its own
    // sticker's tier.
    RECENT -> StickerTier.BASIC
    "pro" -> StickerTier.PRO
    "basic" -> StickerTier.BASIC
    else -> StickerTier.WHALE // featured, monthly y secciones temáticas
}

/**
 * `"featured"` reuses the WHALE tier label. Unknown section ids fall back to the raw id in upper
 * case, for example `"space"` becomes `"SPACE"`.
 */
@Composable
private fun stickerSectionTitle(section: String): String = when (section) {
    "featured" -> stringResource(R.string.stk_whale)
    "monthly" -> stringResource(R.string.f5m_stk_sec_monthly)
    "pro" -> stringResource(R.string.stk_pro)
    "basic" -> stringResource(R.string.stk_basic)
    "cosmos" -> stringResource(R.string.stk_sec_cosmos)
    "tech" -> stringResource(R.string.stk_sec_tech)
    "animals" -> stringResource(R.string.stk_sec_animals)
    "life" -> stringResource(R.string.stk_sec_life)
    "faces" -> stringResource(R.string.stk_sec_faces)
    "phrases" -> stringResource(R.string.stk_sec_phrases)
    RECENT -> stringResource(R.string.stk_recent)
    else -> section.uppercase()
}

/** ¿El plan desbloquea los stickers animados? */
private fun animates(tier: String): Boolean =
    TierGate.STICKERS_PRO.unlocked(tier)

/**
 * Hoja de stickers: tabs por sección y cuadrícula de 4 por fila con scroll
 * propio. Los bloqueados muestran candado y, al tocarlos, abren el paywall de
 * su nivel. Al enviar, el sticker se guarda en recientes y la hoja se cierra.
 *
 * @param tierOverride nivel a usar en lugar del plan real; `null` = el plan
 *  actual.
 */
@Composable
fun StickerPickerSheet(
    robotSeed: String,
    onClose: () -> Unit,
    tierOverride: String? = null,
    onSend: (String) -> Unit,
) {
    // The override wins when it is non-null. All gating in the sheet (`sendableBy`, `animates`,
    // tab colours, locks) reads this one value.
    val ctx = LocalContext.current
    val tier = tierOverride ?: EntitlementsStore.tier
    // The catalog and the recents are remembered without keys, so each is read once when the sheet
    // enters composition. `StickerRecents.push` in `onPick` does not refresh this list, and the
    // sheet closes right after sending anyway.
    val catalog = remember { StickerCatalog.current }
    val recents = remember { StickerRecents.load(ctx) }
    var paywall by remember { mutableStateOf<PaywallContext?>(null) }

    // `recent` solo aparece si hay recientes.
    val sections = remember(catalog, recents) {
        (if (recents.isEmpty()) emptyList<String>() else listOf(RECENT)) +
            catalog.sections
    }
    // `selected` stays null until a tab is tapped. `active` then falls back to the first section,
    // which is the recents tab when recents exist and otherwise the first catalog section. With no
    // sections at all, `active` is null and the feed is empty.
    var selected by remember { mutableStateOf<String?>(null) }
    val active = selected?.takeIf { it in sections } ?: sections.firstOrNull()

    // Feed vertical: la sección activa como cabecera + celdas plegadas de a 4.
    val rows = remember(catalog, recents, active) {
        // `listOfNotNull` turns a null `active` into no rows, so the feed never holds a title
        // without a section.
        buildList {
            listOfNotNull(active).forEach { section ->
                add(PickerRow.Title(section))
                val list = if (section == RECENT) recents else catalog.refs(section)
                // `chunked(4)` splits the section into rows. For example, 10 stickers in `"pro"`
                // give rows of 4, 4 and 2 keyed `"pro0"`, `"pro1"` and `"pro2"`. Because the
                // section id is in the key, rows from different sections never share a key.
                list.chunked(4).forEachIndexed { i, chunk ->
                    add(PickerRow.Cells("$section$i", chunk))
                }
            }
        }
    }
    val feedState = rememberLazyListState()
    val tabsState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // WHALE stickers open the WHALE gate. Every other tier, BASIC included, opens the PRO gate.
    fun openPaywall(sticker: StickerTier) {
        paywall = PaywallContext.gate(
            if (sticker == StickerTier.WHALE) TierGate.STICKERS_WHALE else TierGate.STICKERS_PRO,
        )
    }
    // The haptic fires before the tier check, so a locked tap still gives feedback. The early
    // return keeps a locked sticker out of recents and away from `onSend`.
    fun onPick(sticker: StickerRef) {
        Haptics.tap()
        if (!sticker.tier.sendableBy(tier)) {
            openPaywall(sticker.tier)
            return
        }
        // The sticker is recorded before sending and closing, so it appears in recents the next
        // time the sheet opens.
        StickerRecents.push(ctx, sticker)
        // The code asks for the animated variant only when the plan unlocks the PRO sticker gate,
        // the same test that drives the notice above the tabs.
        onSend(sticker.code(animates(tier)))
        onClose()
    }

    // Dismissing the sheet by gesture or outside tap takes the same `onClose` path as the ✕
    // button.
    ShaBottomSheet(onDismissRequest = onClose) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                Modifier.padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OneLine(
                    stringResource(R.string.stk_title),
                    ChatStyle.mono(14f, FontWeight.ExtraBold),
                    PyTheme.hero,
                    Modifier.weight(1f),
                    letterSpacing = 3.sp,
                )
                OneLine(
                    "✕",
                    ChatStyle.mono(20f),
                    PyTheme.primaryDim,
                    Modifier.clickableNoRipple(stringResource(R.string.stk_close), onClose),
                )
            }

            // Aviso del modo de animación, o upsell a PRO si el plan no lo incluye.
            Box(Modifier.padding(horizontal = 20.dp), contentAlignment = Alignment.TopStart) {
                // This depends only on the plan, not on any sticker. Plans that unlock animation
                // see a plain notice; the rest see a tappable upsell.
                if (animates(tier)) {
                    OneLine(
                        stringResource(R.string.stk_animated_pro),
                        ChatStyle.mono(8f, FontWeight.ExtraBold),
                        PyTheme.primaryDim,
                        letterSpacing = 1.sp,
                    )
                } else {
                    val t = stringResource(R.string.stk_animated_upsell)
                    OneLine(
                        t, ChatStyle.mono(8f, FontWeight.ExtraBold), PyTheme.primary,
                        Modifier.clickableNoRipple {
                            Haptics.tap()
                            // The upsell always targets the PRO gate, since `animates` checks
                            // `STICKERS_PRO`.
                            openPaywall(StickerTier.PRO)
                        },
                        letterSpacing = 1.sp,
                    )
                }
            }

            // Tabs horizontales: solo cambian la sección del feed vertical.
            // Activo: fondo lleno + texto en el color de fondo.
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                state = tabsState,
                contentPadding = PaddingValues(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Tabs are keyed by section id, so ids in `sections` must be distinct. A catalog
                // section named `"recent"` would share a key with the virtual recents tab.
                items(sections.size, key = { sections[it] }) { i ->
                    val section = sections[i]
                    val isActive = section == active
                    val accent = sectionTier(section)
                    // Tabs whose tier the plan cannot send are drawn faint. The active tab uses
                    // this same colour as its fill, with text in the background colour.
                    val color = if (accent.sendableBy(tier)) PyTheme.primary else PyTheme.faint
                    val label = stickerSectionTitle(section)
                    OneLine(
                        label, ChatStyle.mono(9f, FontWeight.ExtraBold),
                        if (isActive) PyTheme.bg else color,
                        Modifier
                            .then(
                                if (isActive) Modifier.background(color, PyBox)
                                else Modifier.border(1.dp, PyTheme.line2, PyBox),
                            )
                            .clickableNoRipple(label) {
                                Haptics.tap()
                                // Setting `selected` changes `active`, which rebuilds `rows`
                                // through its remember key.
                                selected = section
                                // Reset de cada sección + la tab al alcance (al
                                // volver a activar arranca arriba).
                                scope.launch { feedState.scrollToItem(0) }
                                scope.launch { tabsState.animateScrollToItem(i) }
                            }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        letterSpacing = 1.5.sp,
                    )
                }
            }
            // A one-pixel divider separates the tab strip from the feed.
            Box(Modifier.fillMaxWidth().height(1.dp).background(PyTheme.line))

            // Feed vertical: la sección activa entera, scroll propio.
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                state = feedState,
                contentPadding =
                    PaddingValues(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Cell rows use their section-and-index key. Title rows are keyed by their string
                // form, and there is only ever one title row, for the active section.
                items(
                    rows.size,
                    key = { i -> val r = rows[i]; if (r is PickerRow.Cells) r.key else "$r" },
                ) { i ->
                    when (val r = rows[i]) {
                        is PickerRow.Title -> Row(
                            Modifier.padding(top = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            val section = r.section
                            val accent = sectionTier(section)
                            OneLine(
                                stickerSectionTitle(section),
                                ChatStyle.mono(9f, FontWeight.ExtraBold),
                                PyTheme.primaryDim, letterSpacing = 2.sp,
                            )
                            // The lock shows only when the plan cannot send the section's tier.
                            // Since `sectionTier` maps unknown sections to WHALE, themed sections
                            // get the WHALE lock colour.
                            if (!accent.sendableBy(tier)) {
                                // 🐳 en azul; el resto con el acento primario.
                                val c = if (accent == StickerTier.WHALE) PyTheme.uvBright
                                    else PyTheme.primary
                                Icon(Icons.Filled.Lock, null, Modifier.size(11.dp), c)
                            }
                        }
                        is PickerRow.Cells -> StickerRowCells(r.refs, tier, robotSeed, ::onPick)
                    }
                }
            }
        }
    }
    // The paywall is drawn after the sheet rather than inside it and stays until its dismiss
    // callback resets the state to null. The sheet itself stays open behind it.
    paywall?.let { pc -> ContextualPaywall(pc) { paywall = null } }
}

/**
 * Fila de hasta 4 celdas: sticker centrado (animado si el plan lo permite y
 * se puede enviar); si está bloqueado, al 35 % y con la etiqueta de su nivel
 * en la esquina. Tocar una celda la pasa a [onPick].
 */
@Composable
private fun StickerRowCells(
    list: List<StickerRef>,
    tier: String,
    robotSeed: String,
    onPick: (StickerRef) -> Unit,
) {
    // Each cell and each filler spacer has weight 1, so a row always splits into four equal
    // widths. A row of 2 stickers adds 2 spacers. Rows never exceed 4 because `rows` is built with
    // `chunked(4)`.
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        list.forEach { sticker ->
            val sendable = sticker.tier.sendableBy(tier)
            // Locked stickers are always drawn static, even on a plan that animates, so only
            // sendable ones move.
            val animated = animates(tier) && sendable
            // This label is both the click label and the accessible name of the cell, for example
            // the sticker string, then " · ", then the sticker's own label.
            val label = stringResource(R.string.stk_sticker) + " · " + sticker.label
            Box(
                Modifier
                    .weight(1f)
                    .background(PyTheme.surface, PyBox)
                    .border(1.dp, PyTheme.line2, PyBox)
                    .clickableNoRipple(label) { onPick(sticker) },
                contentAlignment = Alignment.TopStart,
            ) {
                // The size is 64 dp at 15 fps, and locked stickers are dimmed to 35 % opacity. The
                // cell stays clickable so `onPick` can open the paywall.
                StickerView(
                    sticker = sticker,
                    animated = animated,
                    size = 64.dp,
                    seed = robotSeed,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(vertical = 6.dp)
                        .alpha(if (sendable) 1f else 0.35f),
                    fps = 15,
                )
                // The tier badge sits in the top-right corner only on locked cells. It uses the
                // same WHALE-blue versus primary colour choice as the section title lock.
                if (!sendable) {
                    val c = if (sticker.tier == StickerTier.WHALE) PyTheme.uvBright
                        else PyTheme.primary
                    OneLine(
                        tierTitle(sticker.tier),
                        ChatStyle.mono(7f, FontWeight.ExtraBold),
                        c,
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(3.dp)
                            .background(PyTheme.bg.copy(alpha = 0.85f), PyBox)
                            .border(1.dp, c.copy(alpha = 0.5f), PyBox)
                            .padding(horizontal = 4.dp, vertical = 2.dp),
                        letterSpacing = 1.sp,
                    )
                }
            }
        }
        // Huecos para que la última fila incompleta mantenga el ancho de celda.
        repeat(4 - list.size) { Spacer(Modifier.weight(1f)) }
    }
}
