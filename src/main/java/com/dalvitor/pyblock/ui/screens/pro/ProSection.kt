/*
 * Composes the membership section: the current plan, one card per tier on sale, a Lightning
 * invoice purchase and an LNURL wallet link. All of it is driven by a single ProUiState held in
 * `ui` and by a few remembered keys. Three LaunchedEffects do the network polling: one keyed on
 * reload loads products and entitlements, one keyed on invoiceId polls a purchase, and one keyed
 * on loginK1 polls a login. Button handlers launch coroutines that set invoiceId or loginK1, which
 * starts the matching poll; setting the key back to null restarts that effect, which then returns
 * at once. proSectionBody draws each card, and savingOf supplies its annual saving.
 */
package com.dalvitor.pyblock.ui.screens.pro

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.Product
import com.dalvitor.pyblock.data.net.ProRepo
import com.dalvitor.pyblock.data.perks.TierGate
import com.dalvitor.pyblock.data.store.EntitlementsStore
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.QrCode
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaKv
import com.dalvitor.pyblock.ui.sha.ShaLine
import com.dalvitor.pyblock.ui.sha.ShaNote
import com.dalvitor.pyblock.ui.sha.ShaSectionLabel
import com.dalvitor.pyblock.ui.sha.ShaSheetButton
import com.dalvitor.pyblock.ui.sha.shaCard
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How often an open invoice or LNURL login is asked about. */
private const val POLL_MS = 3_000L

/**
 * The membership section: the confirmed plan, the plans on sale ([ProRepo.products]) with a
 * monthly / annual choice, the purchase by Lightning invoice, and linking a Lightning wallet by
 * LNURL login. The tier changes only when the server confirms a payment ([EntitlementsStore]).
 * [context] pre-selects its recommended plan and marks the plans that unlock its gate.
 */
@Composable
fun ProSection(context: PaywallContext = PaywallContext.membership) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every effect and handler replaces this one state through copy, so each read inside a loop
    // sees the latest value. It starts from the cached EntitlementsStore.ent, so the plan shows
    // before the first refresh.
    var ui by remember { mutableStateOf(ProUiState(ent = EntitlementsStore.ent)) }
    var monthly by remember { mutableStateOf(true) }
    // Starts at the context's recommended tier; if that tier is not on sale, chosen is null and no
    // buy button appears.
    var chosenTier by remember { mutableStateOf(context.recommend) }
    var invoiceId by remember { mutableStateOf<String?>(null) }
    var loginK1 by remember { mutableStateOf<String?>(null) }
    // A counter used only as an effect key: the retry button increments it, which re-runs the load
    // below.
    var reload by remember { mutableStateOf(0) }

    // Runs on first composition and on each reload. A null product list becomes an empty list with
    // productsFailed set, and entLoaded takes refresh's return value.
    LaunchedEffect(reload) {
        val products = ProRepo.products()
        val loaded = EntitlementsStore.refresh()
        ui = ui.copy(
            products = products.orEmpty(), productsFailed = products == null,
            ent = EntitlementsStore.ent, entLoaded = loaded,
        )
    }
    // An open invoice is asked about until it is paid or expires; only a paid one changes the tier.
    LaunchedEffect(invoiceId) {
        // A null id ends the effect at once, so clearing invoiceId (on paid or cancel) stops the
        // polling.
        val id = invoiceId ?: return@LaunchedEffect
        while (true) {
            // The delay comes first, so the first status check happens 3 s after the invoice is
            // set.
            delay(POLL_MS)
            // A failed status request (null) does not end the loop; it is simply asked again next
            // round.
            val status = ProRepo.purchaseStatus(id)?.status ?: continue
            // Stops if the purchase flow has already been cleared from ui.
            val flow = ui.purchase ?: return@LaunchedEffect
            when (status) {
                "paid" -> {
                    // Entitlements are refreshed before ent is read so the new tier appears;
                    // clearing purchase and invoiceId removes the invoice card.
                    EntitlementsStore.refresh()
                    ui = ui.copy(purchase = null, ent = EntitlementsStore.ent)
                    invoiceId = null
                    Haptics.success()
                    return@LaunchedEffect
                }
                "expired" -> {
                    // The flow is kept with status copied into error, so the card stays with the
                    // error note and cancel button, and polling ends.
                    ui = ui.copy(purchase = flow.copy(status = status, error = status))
                    return@LaunchedEffect
                }
                else -> ui = ui.copy(purchase = flow.copy(status = status))
            }
        }
    }
    LaunchedEffect(loginK1) {
        val k1 = loginK1 ?: return@LaunchedEffect
        // Polls with no attempt limit until the login is done; only a change of loginK1 or leaving
        // the composition cancels it.
        while (!ProRepo.loginDone(k1)) delay(POLL_MS)
        ui = ui.copy(loggedIn = true, loginLnurl = null)
        loginK1 = null
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Read straight from EntitlementsStore; only the exact string "free" counts as the free
        // plan.
        val tier = EntitlementsStore.tier
        ShaKv(
            stringResource(R.string.pro_your_plan),
            if (tier == "free") stringResource(R.string.shaset_free) else tier.replaceFirstChar { it.uppercase() },
            if (tier == "free") Sha.ppDim else Sha.ok,
        )
        // The expiry is in seconds and Date takes milliseconds, so 86_400 becomes 86_400_000. It
        // is shown only for paid tiers.
        EntitlementsStore.tierExpiresAt?.takeIf { tier != "free" }?.let { until ->
            ShaNote(stringResource(R.string.pro_active_until, DateFormat.getDateInstance().format(Date(until * 1000))))
        }

        if (ui.productsFailed) {
            ShaNote(stringResource(R.string.pro_plans_failed), Sha.danger)
            ShaSheetButton(stringResource(R.string.pro_plans_retry), Sha.ppDim) { reload++ }
        }
        // One card per tier on sale, priced for the chosen period.
        val byTier = ui.products.groupBy { it.tier }
        // The period chips appear only when at least one product loaded.
        if (byTier.isNotEmpty()) {
            // The annual chip shows the largest saving of any tier; if no tier has both a monthly
            // and a yearly product, the generic label is used.
            val saving = byTier.values.mapNotNull { savingOf(it) }.maxOrNull()
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PeriodChip(stringResource(R.string.pro_period_monthly), monthly, Modifier.weight(1f)) { monthly = true }
                PeriodChip(
                    saving?.let { stringResource(R.string.pro_period_annual_save, it) } ?: stringResource(R.string.pro_annual_saving),
                    !monthly, Modifier.weight(1f),
                ) { monthly = false }
            }
        }
        // A tier with no product for the chosen period gets no card. When monthly is false, any
        // product whose period is not "month" matches.
        byTier.forEach { (planTier, options) ->
            val product = options.firstOrNull { (it.period == "month") == monthly } ?: return@forEach
            // Cards are disabled while a purchase is open, so the choice can't change mid-payment.
            proSectionBody(
                title = product.title.ifBlank { planTier.replaceFirstChar { it.uppercase() } },
                amountSats = product.amountSats,
                product = product,
                monthly = monthly,
                selected = planTier == chosenTier,
                options = options,
                enabled = ui.purchase == null,
                gate = context.gate,
                savingPercent = savingOf(options),
                featured = planTier == context.recommend,
                onClick = { chosenTier = planTier },
            )
        }

        val purchase = ui.purchase
        // Uses the same period match as the cards, so the button buys the product shown on the
        // selected card.
        val chosen = byTier[chosenTier]?.firstOrNull { (it.period == "month") == monthly }
        if (purchase == null && chosen != null) {
            ShaSheetButton(stringResource(R.string.pro_get_button, chosen.title.ifBlank { chosen.tier }), Sha.pp, filled = true) {
                scope.launch {
                    val inv = ProRepo.invoice(chosen.id)
                    // An invoice counts only if ok and non-empty; otherwise the flow holds just an
                    // error, falling back to "network" when the request returned null.
                    if (inv != null && inv.ok && inv.invoice.isNotEmpty()) {
                        ui = ui.copy(purchase = PurchaseFlow(chosen, inv.invoice, inv.amount, "pending"))
                        // Setting the id starts the purchase poll above.
                        invoiceId = inv.id
                    } else {
                        ui = ui.copy(purchase = PurchaseFlow(chosen, error = inv?.error ?: "network"))
                    }
                }
            }
            ShaNote(stringResource(R.string.pro_one_time_note))
        }
        purchase?.let { flow ->
            Column(Modifier.fillMaxWidth().shaCard(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The QR code and wallet button appear only with an invoice; an error-only flow
                // shows just the error and cancel.
                flow.invoice?.let { inv ->
                    QrCode("lightning:$inv", 220.dp)
                    Spacer(Modifier.height(8.dp))
                    // "%,d" groups digits by the default locale, e.g. 21000 becomes "21,000" in
                    // English.
                    flow.amount?.let { ShaKv(stringResource(R.string.pro_buy), stringResource(R.string.pro_sats_amount, "%,d".format(it))) }
                    ShaNote(
                        stringResource(R.string.pro_waiting_payment),
                        if (flow.error != null) Sha.danger else Sha.ppDim,
                    )
                    Spacer(Modifier.height(8.dp))
                    ShaSheetButton(stringResource(R.string.pro_open_wallet), Sha.pp, filled = true) {
                        // runCatching ignores the failure when no installed app handles the
                        // lightning: URI.
                        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("lightning:$inv")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    }
                }
                flow.error?.let { ShaNote(stringResource(R.string.pro_price_unavailable) + " (" + it + ")", Sha.danger) }
                Spacer(Modifier.height(8.dp))
                // Clearing invoiceId too restarts the poll effect with null, which ends it.
                ShaSheetButton(stringResource(R.string.pro_cancel), Sha.ppDim) {
                    ui = ui.copy(purchase = null)
                    invoiceId = null
                }
            }
        }

        // LNURL login: a Lightning wallet signs in for this membership.
        Spacer(Modifier.height(6.dp))
        ShaSectionLabel(stringResource(R.string.pro_link_lightning_wallet))
        ShaNote(stringResource(R.string.pro_link_wallet_desc))
        val lnurl = ui.loginLnurl
        // Order matters: a finished link wins over a pending LNURL.
        when {
            ui.loggedIn -> ShaLine(stringResource(R.string.pro_linked), Sha.mono(10f, FontWeight.ExtraBold), Sha.ok)
            lnurl != null -> {
                QrCode(lnurl, 200.dp)
                ShaNote(stringResource(R.string.pro_waiting_wallet))
                ShaSheetButton(stringResource(R.string.pro_open_wallet), Sha.pp) {
                    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("lightning:$lnurl")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }
            }
            else -> ShaSheetButton(stringResource(R.string.pro_link_wallet), Sha.pp) {
                scope.launch {
                    val auth = ProRepo.loginLnurl()
                    // Setting loginK1 starts the login poll; loginError is cleared only by a
                    // successful request here.
                    if (auth != null && auth.ok && auth.lnurl.isNotEmpty()) {
                        ui = ui.copy(loginLnurl = auth.lnurl, loginError = null)
                        loginK1 = auth.k1
                    } else {
                        ui = ui.copy(loginError = "network")
                    }
                }
            }
        }
        ui.loginError?.let { ShaNote(stringResource(R.string.linked_status_offline), Sha.danger) }
    }
}

/** The yearly plan's saving against twelve months of the monthly one, among a tier's [options]. */
private fun savingOf(options: List<Product>): Int? = PlanMath.annualSavingPercent(
    options.firstOrNull { it.period == "month" }?.amountSats?.toInt(),
    options.firstOrNull { it.period == "year" }?.amountSats?.toInt(),
)

/**
 * The active chip draws its text and border in the accent colour; a tap plays the select haptic
 * before onClick.
 */
@Composable
private fun PeriodChip(label: String, on: Boolean, modifier: Modifier, onClick: () -> Unit) {
    ShaLine(
        label, Sha.mono(10f, FontWeight.ExtraBold), if (on) Sha.pp else Sha.faint,
        modifier.border(1.dp, if (on) Sha.pp else Sha.line, Sha.shape)
            .clickableNoRipple { Haptics.select(); onClick() }.padding(10.dp),
    )
}

/**
 * One plan card: [title] and its price for the period ([monthly] or yearly), the annual
 * [savingPercent], whether the plan unlocks [gate], and a mark when it is [featured] or
 * [selected]. Tapping it (when [enabled]) chooses it.
 */
@Composable
internal fun proSectionBody(
    title: String,
    amountSats: Long,
    product: Product,
    monthly: Boolean,
    selected: Boolean,
    options: List<Product>,
    enabled: Boolean,
    gate: TierGate?,
    savingPercent: Int?,
    featured: Boolean,
    onClick: () -> Unit,
) {
    // When disabled, a tap does nothing: no haptic and no onClick.
    Column(
        Modifier.fillMaxWidth()
            .shaCard(14.dp, if (selected) Sha.pp else Sha.line)
            .clickableNoRipple { if (enabled) { Haptics.tap(); onClick() } },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ShaLine(title.uppercase(), Sha.mono(12f, FontWeight.ExtraBold), if (selected) Sha.pp else Sha.fg, Modifier.weight(1f))
            if (featured) ShaLine("★", Sha.mono(12f), Sha.accentB)
        }
        val per = stringResource(if (monthly) R.string.pro_period_mo else R.string.pro_period_yr)
        // A price of zero or less shows "unavailable" instead of an amount.
        Text(
            if (amountSats > 0) stringResource(R.string.pro_sats_amount, "%,d".format(amountSats)) + per
            else stringResource(R.string.pro_price_unavailable),
            style = Sha.mono(11f), color = Sha.fg,
        )
        // The saving note appears only in the yearly view.
        if (!monthly) savingPercent?.let { ShaNote(stringResource(R.string.pro_period_annual_save, it), Sha.ok) }
        if (product.tier == "whale") ShaNote(stringResource(R.string.pro_everything_in_pro))
        // A null gate shows no unlock note; ProSection passes context.gate as is.
        if (gate != null && gate.unlocked(product.tier)) ShaNote(stringResource(R.string.pro_unlocks_this), Sha.pp)
    }
}
