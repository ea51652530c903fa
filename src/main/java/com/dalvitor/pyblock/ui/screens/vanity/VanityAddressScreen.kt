/*
 * Runs an offline vanity-address flow as one composable state machine. VanityAddressScreen keeps
 * the phase, pattern, format, save result and an online flag in remembered state, and watches
 * connectivity through isOnline and a registered network callback. It collects entropy into an
 * EntropyPool, then hands the pool, pattern and format to a VanityGenerator and waits for its
 * match. wipe resets the generator and the pool and moves to a given phase. A network appearing
 * past the gate before anything is saved forces BREACHED. saveVanityWallet turns the match into a
 * stored wallet, and difficulty estimates the work from the pattern length.
 */
package com.dalvitor.pyblock.ui.screens.vanity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.crypto.EntropyPool
import com.dalvitor.pyblock.data.crypto.VanityCrypto
import com.dalvitor.pyblock.data.crypto.VanityGenerator
import com.dalvitor.pyblock.data.wallet.CbfCheckpoints
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.data.wallet.WalletVault
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.SecureFlag
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.screens.wallet.sheetBtn
import com.dalvitor.pyblock.ui.sha.Sha
import java.util.UUID
import kotlin.math.pow

/** Characters a P2PKH address can hold after its leading `1` (Base58). */
private const val BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

/**
 * Whether any network the system knows carries internet. Any failure reads as online, so the
 * air-gap gate never opens on a check that could not be made; no connectivity service at all
 * means there is no network.
 */
internal fun isOnline(scope: DisposableEffectScope?, manager: ConnectivityManager?): Boolean {
    // A missing connectivity service means no network is known, so the check answers offline.
    val cm = manager ?: return false
    return try {
        // Only the INTERNET capability is asked for. A network that declares it counts as online,
        // whether or not it has been validated.
        cm.allNetworks.any { n ->
            cm.getNetworkCapabilities(n)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        }
    } catch (_: Exception) { true }
}

/** Expected keys to try for [pattern] after the leading `1`: 58 per character. */
private fun expectedTries(pattern: String): Double = 58.0.pow(pattern.length)

/**
 * Vanity address generation, air-gapped: the device must be offline (AIRGAP), the user adds
 * entropy by moving the phone and scribbling (ENTROPY_*), picks a prefix (INPUT), the key search
 * runs (GENERATING) and the match is shown once (RESULT), saved as a wallet or wiped (DESTROYED).
 * Coming online after the gate wipes everything (BREACHED).
 */
@Composable
fun VanityAddressScreen(onDone: () -> Unit) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    SecureFlag()
    // Generator and entropy pool live as long as the screen stays composed; both are reset by wipe
    // and on a breach.
    val gen = remember { VanityGenerator() }
    val entropy = remember { EntropyPool() }
    // Every run starts at the air-gap gate.
    var phase by remember { mutableStateOf(Phase.AIRGAP) }
    var pattern by remember { mutableStateOf("") }
    var compressed by remember { mutableStateOf(true) }
    var hasMotion by remember { mutableStateOf(true) }
    var saved by remember { mutableStateOf<String?>(null) }
    var saveError by remember { mutableStateOf<String?>(null) }
    // Starts as online, so the gate stays shut until a real check reports offline. The raw state
    // object is kept so the callback can write to it.
    val onlineState = remember { mutableStateOf(true) }
    val online by onlineState

    // Connectivity, watched for the whole screen.
    DisposableEffect(Unit) {
        // Nullable: with no connectivity service, the screen reads as offline and no callback is
        // registered.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // An immediate reading, so the gate does not have to wait for the first callback.
        onlineState.value = isOnline(this, cm)
        val cb = NetworkOnlineCallback(onlineState, this, cm)
        // registered ends up true only when a manager exists and registering did not throw. It is
        // handed, with the callback, to the disposable returned below.
        val registered = runCatching {
            cm?.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), cb,
            )
            cm != null
        }.getOrDefault(false)
        NetworkUnregisterDisposable(registered, this, cm, cb)
    }
    // Leaving the screen drops the generator and the pool.
    DisposableEffect(Unit) { VanityScreenDisposable(gen, entropy) }

    // Past the gate, a network coming back destroys whatever was made offline.
    LaunchedEffect(online, phase) {
        // Runs whenever online or phase changes. The gate, the two terminal phases and a saved
        // wallet are exempt, so a network returning after a save keeps the result on screen.
        // Otherwise the generator and the pool are cleared. saved and saveError are left as they
        // are.
        if (online && phase != Phase.AIRGAP && phase != Phase.BREACHED && phase != Phase.DESTROYED && saved == null) {
            gen.reset()
            entropy.reset()
            Haptics.error()
            phase = Phase.BREACHED
        }
    }
    // A match ends the search.
    LaunchedEffect(gen.match) {
        // Only a match during GENERATING moves the screen on, so a leftover match cannot pull
        // another phase to RESULT.
        if (gen.match != null && phase == Phase.GENERATING) {
            Haptics.success()
            phase = Phase.RESULT
        }
    }

    // The pattern and the format choice are not touched here, so cancelling back to INPUT keeps
    // what was typed.
    fun wipe(next: Phase) {
        gen.reset()
        entropy.reset()
        saved = null
        saveError = null
        phase = next
    }

    // A running search is stopped before the wipe; the back press then leaves the screen.
    BackHandler { if (phase == Phase.GENERATING) gen.stop(); wipe(Phase.AIRGAP); onDone() }

    Column(
        Modifier.fillMaxSize().background(Sha.bg).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row {
            Text(stringResource(R.string.vanity_title), color = Sha.hero, letterSpacing = 2.sp,
                style = Sha.mono(16f, FontWeight.ExtraBold), modifier = Modifier.weight(1f))
            Text("✕", color = Sha.ppDim, style = Sha.mono(18f, FontWeight.ExtraBold),
                modifier = Modifier.clickableNoRipple { Haptics.tap(); wipe(Phase.AIRGAP); onDone() })
        }
        // Being online is shown in the danger colour because the flow needs the device offline.
        Text(
            stringResource(if (online) R.string.vanity_status_online else R.string.vanity_status_offline),
            color = if (online) Sha.danger else Sha.ok, style = Sha.mono(10f),
        )
        when (phase) {
            Phase.AIRGAP -> {
                Title(stringResource(R.string.vanity_airgap_title))
                Body(stringResource(R.string.vanity_airgap_body))
                Body(stringResource(R.string.vanity_airgap_swipe1))
                Body(stringResource(R.string.vanity_airgap_swipe2))
                if (!online) Body(stringResource(R.string.vanity_offline_safe))
                // Disabled while online; the label shows a waiting message until the device goes
                // offline.
                sheetBtn(
                    stringResource(if (online) R.string.vanity_waiting_offline else R.string.vanity_continue),
                    Sha.pp, filled = true, enabled = !online,
                ) { Haptics.tap(); phase = Phase.ENTROPY_INTRO }
            }
            Phase.ENTROPY_INTRO -> {
                Title(stringResource(R.string.vanity_entropy_title))
                Body(stringResource(R.string.vanity_entropy_body1))
                Body(stringResource(R.string.vanity_entropy_body2))
                Body(stringResource(R.string.vanity_entropy_steps_header))
                Body(stringResource(R.string.vanity_entropy_step1))
                Body(stringResource(R.string.vanity_entropy_step2))
                Body(stringResource(R.string.vanity_entropy_step3))
                sheetBtn(stringResource(R.string.vanity_start), Sha.pp, filled = true) {
                    Haptics.tap(); phase = Phase.INPUT
                }
            }
            Phase.INPUT -> {
                Title(stringResource(R.string.vanity_input_title))
                val valid = pattern.isNotEmpty() && pattern.all { it in BASE58 }
                // The border turns to the danger colour only for a non-empty invalid pattern.
                Box(Modifier.fillMaxWidth().border(1.dp, if (valid || pattern.isEmpty()) Sha.pp else Sha.danger, Sha.shape).padding(12.dp)) {
                    if (pattern.isEmpty()) Text(stringResource(R.string.vanity_input_placeholder), color = Sha.ppDim, style = Sha.mono(14f))
                    // Whitespace is trimmed and input is capped at 8 characters. At the estimate
                    // below, 8 characters means 58^8 ≈ 1.3e14 tries, about 74 000 days.
                    BasicTextField(
                        pattern, { pattern = it.trim().take(8) },
                        textStyle = Sha.mono(14f).copy(color = Sha.pp), singleLine = true,
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None,
                            autoCorrectEnabled = false, keyboardType = KeyboardType.Ascii),
                        cursorBrush = SolidColor(Sha.pp), modifier = Modifier.fillMaxWidth(),
                    )
                }
                Text("1$pattern…", color = Sha.pp, style = Sha.mono(12f))
                // The estimate is shown only for a valid pattern.
                if (valid) Body(difficulty(ctx, pattern))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The chosen format is passed to the generator and also stored in the saved
                    // wallet.
                    sheetBtn(stringResource(R.string.vanity_format_compressed), Sha.pp, Modifier.weight(1f), filled = compressed) { compressed = true }
                    sheetBtn(stringResource(R.string.vanity_format_uncompressed), Sha.pp, Modifier.weight(1f), filled = !compressed) { compressed = false }
                }
                sheetBtn(stringResource(R.string.vanity_next_add_entropy), Sha.pp, filled = true, enabled = valid) {
                    Haptics.tap()
                    // startMotion reports whether motion input is available. Without it, the
                    // motion step is skipped and touch is the only source.
                    hasMotion = entropy.startMotion(ctx)
                    phase = if (hasMotion) Phase.ENTROPY_MOTION else Phase.ENTROPY_TOUCH
                }
            }
            Phase.ENTROPY_MOTION -> {
                // Tied to this phase, so leaving the phase disposes the motion step.
                DisposableEffect(Unit) { MotionStepDisposable(entropy) }
                Title(stringResource(R.string.vanity_motion_title))
                Body(stringResource(R.string.vanity_motion_body))
                Progress(entropy.motionProgress)
                // The next step stays locked until progress reaches 1.
                val done = entropy.motionProgress >= 1f
                if (!done) Body(stringResource(R.string.vanity_keep_shaking))
                sheetBtn(stringResource(R.string.vanity_next_scribble), Sha.pp, filled = true, enabled = done) {
                    // Motion collection is stopped before moving on to the scribble step.
                    Haptics.tap(); entropy.stopMotion(); phase = Phase.ENTROPY_TOUCH
                }
            }
            Phase.ENTROPY_TOUCH -> {
                Title(stringResource(R.string.vanity_touch_title))
                Body(stringResource(R.string.vanity_touch_body))
                Box(
                    Modifier.fillMaxWidth().height(220.dp).border(1.dp, Sha.pp, Sha.shape)
                        .pointerInput(Unit) {
                            // Each drag position is fed into the pool; the drag amount is ignored.
                            detectDragGestures { change, _ -> entropy.addTouch(change.position.x, change.position.y) }
                        },
                ) {
                    Text(stringResource(R.string.vanity_draw_here), color = Sha.ppDim, style = Sha.mono(11f),
                        modifier = Modifier.padding(12.dp))
                }
                Progress(entropy.touchProgress)
                val done = entropy.touchProgress >= 1f
                if (!done) Body(stringResource(R.string.vanity_keep_scribbling))
                sheetBtn(stringResource(R.string.vanity_generate), Sha.pp, filled = true, enabled = done) {
                    Haptics.thock()
                    // The pattern, the format and the collected pool start the search.
                    gen.start(pattern, compressed, entropy.pool())
                    phase = Phase.GENERATING
                }
            }
            Phase.GENERATING -> {
                Title(stringResource(R.string.vanity_grinding))
                Text("1$pattern…", color = Sha.pp, style = Sha.mono(14f))
                // '%,d' groups digits with the device locale's separator.
                Body(stringResource(R.string.vanity_keys_tried, "%,d".format(gen.attempts)))
                Body(stringResource(R.string.vanity_keys_per_sec, "%,d".format(gen.rate.toLong())))
                // Tries divided by the expected 58^n, capped at 99% because a search may run past
                // the expected count. For a 3-character pattern, 97 556 tries show 50%.
                val pct = (gen.attempts / expectedTries(pattern) * 100).coerceAtMost(99.0)
                Body(stringResource(R.string.vanity_percent, "%.0f".format(pct)))
                Body(stringResource(R.string.vanity_generating_note))
                // Cancel stops the search and wipes, returning to INPUT with the pattern still
                // filled in.
                sheetBtn(stringResource(R.string.vanity_cancel), Sha.ppDim) { gen.stop(); wipe(Phase.INPUT) }
            }
            Phase.RESULT -> {
                // With no match, nothing is drawn in this phase.
                val m = gen.match
                if (m != null) {
                    Title(stringResource(R.string.vanity_found_it))
                    Body(stringResource(R.string.vanity_public_address))
                    Text(m.address, color = Sha.pp, style = Sha.mono(13f))
                    sheetBtn(stringResource(R.string.vanity_copy), Sha.pp) {
                        // Only the address goes to the clipboard; the WIF is shown but not copied
                        // here.
                        Haptics.tap(); clipboard.setText(AnnotatedString(m.address))
                    }
                    Body(stringResource(R.string.vanity_private_key_title))
                    Text(m.wif, color = Sha.warn, style = Sha.mono(11f))
                    Text(stringResource(R.string.vanity_private_warn), color = Sha.danger, style = Sha.mono(9f))
                    // Since going online with nothing saved moves to BREACHED, this warning can
                    // stay up only after a wallet is saved.
                    if (online) Text(stringResource(R.string.vanity_result_online_warn), color = Sha.danger, style = Sha.mono(9f))
                    // Once saved, the save button gives way to a confirmation.
                    if (saved == null) {
                        sheetBtn(stringResource(R.string.vanity_save_as_wallet), Sha.pp, filled = true) {
                            // Null covers a locked vault, a key that does not match the address
                            // and a failed store.
                            val addr = saveVanityWallet(ctx, m, compressed, pattern)
                            if (addr != null) { Haptics.success(); saved = addr; saveError = null }
                            else { Haptics.error(); saveError = ctx.getString(R.string.wallet_ac_new_failed) }
                        }
                    } else {
                        Text(stringResource(R.string.vanity_saved_wallet), color = Sha.ok, style = Sha.mono(11f))
                    }
                    saveError?.let { Text(it, color = Sha.danger, style = Sha.mono(10f)) }
                    // In both cases the match, the pool and the generator are wiped, and the
                    // screen moves to DESTROYED.
                    sheetBtn(stringResource(if (saved != null) R.string.vanity_saved_wipe else R.string.vanity_done_wipe), Sha.ppDim) {
                        Haptics.warning(); wipe(Phase.DESTROYED)
                    }
                }
            }
            Phase.DESTROYED -> {
                Title(stringResource(R.string.vanity_wiped_title))
                Body(stringResource(R.string.vanity_wiped_body))
                sheetBtn(stringResource(R.string.vanity_done), Sha.pp, filled = true) { Haptics.tap(); onDone() }
                // Starting over returns to the gate, which again needs the device offline.
                sheetBtn(stringResource(R.string.vanity_start_over), Sha.ppDim) { wipe(Phase.AIRGAP) }
            }
            Phase.BREACHED -> {
                Text(stringResource(R.string.vanity_breach_title), color = Sha.danger, style = Sha.mono(14f, FontWeight.ExtraBold))
                Body(stringResource(R.string.vanity_breach_body))
                sheetBtn(stringResource(R.string.vanity_start_over), Sha.pp, filled = true) { wipe(Phase.AIRGAP) }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun Title(text: String) =
    Text(text, color = Sha.pp, letterSpacing = 2.sp, style = Sha.mono(13f, FontWeight.ExtraBold))

@Composable
private fun Body(text: String) = Text(text, color = Sha.ppDim, style = Sha.mono(10f))

/** A thin bar filled to [fraction]. */
@Composable
private fun Progress(fraction: Float) {
    Box(Modifier.fillMaxWidth().height(6.dp).border(1.dp, Sha.line, Sha.shape)) {
        // The fill is clamped to [0, 1], so 1.3 draws a full bar and a negative value an empty
        // one.
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(6.dp).background(Sha.pp))
    }
}

/** How long the search should take for [pattern], from the expected tries at a typical rate. */
private fun difficulty(ctx: Context, pattern: String): String {
    // About 20 000 keys a second on a phone.
    val seconds = expectedTries(pattern) / 20_000.0
    // Thresholds are in expected seconds at 20 000 keys a second. 2 characters (3 364 tries) is
    // instant, 3 gives 9 seconds, 4 gives 9 minutes, 5 gives 9 hours and 6 gives 22 days.
    return when {
        seconds < 1 -> ctx.getString(R.string.vanity_diff_instant)
        seconds < 60 -> ctx.getString(R.string.vanity_diff_seconds, seconds.toLong().coerceAtLeast(1))
        seconds < 3600 -> ctx.getString(R.string.vanity_diff_minutes, (seconds / 60).toLong())
        seconds < 86_400 -> ctx.getString(R.string.vanity_diff_hours, (seconds / 3600).toLong())
        else -> ctx.getString(R.string.vanity_diff_days, (seconds / 86_400).toLong())
    }
}

/**
 * Stores the match as a wallet, the way a random wallet is created: the WIF must decode to the
 * address's key, and nothing is stored while the vault is locked. Returns the address, or null.
 */
private fun saveVanityWallet(ctx: Context, m: VanityGenerator.Match, compressed: Boolean, pattern: String): String? {
    // With the vault enabled but locked, nothing is written and the save reports failure.
    if (WalletVault.enabled.value && !WalletVault.isUnlocked()) return null
    // The WIF must yield the key behind the address; otherwise the result is null and nothing is
    // stored.
    val pubHex = VanityCrypto.validatedPubkeyHex(m.wif, m.address) ?: return null
    // Labelled with the full prefix, e.g. "1abc", with a random id and the earliest checkpoint as
    // birthday.
    val wallet = VanityWallet(
        id = UUID.randomUUID().toString(),
        label = "1$pattern",
        address = m.address,
        compressed = compressed,
        birthday = CbfCheckpoints.EARLIEST,
        loaderPubkeyHex = pubHex,
    )
    // The address is returned only when WalletStore.add reports success.
    return if (WalletStore.add(ctx, wallet, m.wif)) m.address else null
}
