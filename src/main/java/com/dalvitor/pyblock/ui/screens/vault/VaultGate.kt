/*
 * Gates the app's content behind a password vault. VaultGate loads the vault and the wallet store
 * once, then watches three flows (enabled, unlocked, wallets) and shows the mandatory
 * SetPasswordScreen, the UnlockScreen or the wrapped content. SetPasswordScreen collects a new
 * password and its confirmation and hands its state holders to submitSetPassword in a coroutine.
 * UnlockScreen and runVaultGateAction both go through submitUnlock, which sets busy, awaits
 * WalletVault.unlock, and on failure clears the field and flags the password as wrong. PwField and
 * GateButton are the input and button shared by both screens.
 */
package com.dalvitor.pyblock.ui.screens.vault

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.data.wallet.WalletVault
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.GuardWindowTouches
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaMark
import com.dalvitor.pyblock.ui.sha.ShaSettingsBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 볼트 게이트.
 *
 *  - 볼트 활성 + 잠김 → [UnlockScreen].
 *  - 지갑은 있는데 볼트 미활성(업그레이드) → 닫을 수 없는 [SetPasswordScreen](mandatory).
 *  - 그 외(지갑 없음/볼트 활성+해제) → 콘텐츠 통과.
 */
@Composable
fun VaultGate(content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    // LaunchedEffect(Unit) runs once each time VaultGate enters composition; until init and
    // ensureLoaded update the flows, the choice below uses whatever values the flows already hold.
    LaunchedEffect(Unit) {
        WalletVault.init(ctx)
        WalletStore.ensureLoaded(ctx)
    }
    // collectAsState recomposes the gate whenever any of the three flows emits, so the shown
    // screen changes without any further call from the screens.
    val enabled by WalletVault.enabled.collectAsState()
    val unlocked by WalletVault.unlocked.collectAsState()
    val wallets by WalletStore.wallets.collectAsState()

    // Cases are tried in order: vault off with at least one wallet forces setup, vault on but
    // locked shows unlock, and everything else passes through. For example, enabled=false with no
    // wallets, or enabled=true with unlocked=true, both reach content().
    when {
        // 기설치 업그레이드: 지갑은 있는데 볼트 미활성 → 반드시 설정(닫기 없음).
        !enabled && wallets.isNotEmpty() -> SetPasswordScreen(onClose = {}, mandatory = true)
        enabled && !unlocked -> UnlockScreen()
        else -> content()
    }
}

/* ───────────────────────── SetPassword (fresh + 업그레이드 mandatory) ───────────────────────── */

/** 비밀번호 설정 화면. [mandatory] = 업그레이드 강제(닫기 없음). */
@Composable
fun SetPasswordScreen(onClose: () -> Unit, mandatory: Boolean = false) {
    // 기밀 PW 필드 — 창 터치 가드.
    GuardWindowTouches()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The MutableState holders are kept, not only the delegated vars, because submitSetPassword
    // receives the holders themselves and writes results back through them.
    val pwState = remember { mutableStateOf("") }
    var pw by pwState
    val confirmState = remember { mutableStateOf("") }
    var confirm by confirmState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Submit needs at least 8 characters and an exact match. For example, "abcdefg" (7 characters)
    // fails, and "abcdefgh" with the same confirmation passes. It is recomputed on every
    // recomposition, so editing either field re-evaluates it.
    val canSubmit = pw.length >= 8 && pw == confirm

    Box(Modifier.fillMaxSize().background(Sha.bg), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                ShaMark(Sha.pp, 34.dp)
                Spacer(Modifier.weight(1f))
                // The close control exists only for the optional setup; the mandatory screen has
                // no way out here.
                if (!mandatory) {
                    Text(
                        "✕",
                        modifier = Modifier
                            .clickableNoRipple { Haptics.tap(); onClose() }
                            .padding(4.dp),
                        color = Sha.ppDim,
                        style = Sha.mono(18f),
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            Text(
                if (mandatory) stringResource(R.string.vault_protect_title) else stringResource(R.string.vault_set_title),
                color = Sha.hero,
                letterSpacing = 3.sp,
                style = Sha.mono(16f, FontWeight.ExtraBold),
            )
            Spacer(Modifier.height(10.dp))
            Text(
                if (mandatory) stringResource(R.string.vault_desc_mandatory) else stringResource(R.string.vault_desc_optional),
                color = Sha.ppDim,
                style = Sha.mono(10f),
            )
            Spacer(Modifier.height(16.dp))
            WarningBox()
            Spacer(Modifier.height(16.dp))

            // Any edit to either field clears the last error, so a stale message disappears as
            // soon as the user types.
            PwField(pw, stringResource(R.string.vault_pw_placeholder_new)) { pw = it; error = null }
            Spacer(Modifier.height(10.dp))
            PwField(confirm, stringResource(R.string.vault_pw_placeholder_confirm)) { confirm = it; error = null }

            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = Sha.danger, style = Sha.mono(9f))
            }

            Spacer(Modifier.height(16.dp))
            // busy is only changed by submitSetPassword. While it is true, the button is disabled
            // and its label changes.
            GateButton(
                text = if (busy) stringResource(R.string.vault_btn_encrypting) else stringResource(R.string.vault_btn_enable),
                enabled = canSubmit && !busy,
                color = Sha.pp,
            ) {
                Haptics.thock()
                scope.launch {
                    // pw and confirm are read before the first suspension, so edits made while
                    // the call runs do not affect it.
                    submitSetPassword(ctx, onClose, pwState, errorState, confirmState, busyState)
                }
            }
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(R.string.vault_backup_reminder),
                color = Sha.faint,
                style = Sha.mono(9f),
            )
        }
    }
}

/* ───────────────────────── Unlock ───────────────────────── */

/** 잠금 해제 화면. 상단 우측 톱니로 앱 설정 진입. */
@Composable
private fun UnlockScreen() {
    // 기밀 PW 필드 — 창 터치 가드.
    GuardWindowTouches()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Unlike SetPasswordScreen, these are plain delegated vars; submitUnlock reaches them only
    // through the setter lambdas passed below.
    var pw by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize().background(Sha.bg), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 40.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Spacer(Modifier.height(24.dp))
            ShaMark(Sha.pp, 54.dp)
            Spacer(Modifier.height(18.dp))
            Text(
                stringResource(R.string.vault_locked_title),
                color = Sha.hero,
                letterSpacing = 3.sp,
                style = Sha.mono(16f, FontWeight.ExtraBold),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                stringResource(R.string.vault_locked_subtitle),
                color = Sha.ppDim,
                style = Sha.mono(10f),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
            if (wrong) {
                Spacer(Modifier.height(10.dp))
                Text(
                    stringResource(R.string.vault_err_wrong_password),
                    color = Sha.danger,
                    style = Sha.mono(9f),
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.height(18.dp))
            Column(Modifier.widthIn(max = 520.dp).fillMaxWidth()) {
                // The IME Go action and the button call submitUnlock with the same arguments. busy
                // is passed as its current value, so submitUnlock's guard rejects a submit while
                // an earlier one is still marked busy.
                PwField(
                    pw,
                    stringResource(R.string.vault_pw_placeholder),
                    borderColor = if (wrong) Sha.danger else Sha.line,
                    onDone = { submitUnlock(scope, pw, busy, ctx, { wrong = it }, { busy = it }, { pw = it }) },
                ) { pw = it; wrong = false }
                Spacer(Modifier.height(12.dp))
                GateButton(
                    text = if (busy) stringResource(R.string.vault_btn_unlocking) else stringResource(R.string.vault_btn_unlock),
                    enabled = pw.isNotEmpty() && !busy,
                    color = Sha.pp,
                    onClick = { submitUnlock(scope, pw, busy, ctx, { wrong = it }, { busy = it }, { pw = it }) },
                )
            }
            Spacer(Modifier.height(24.dp))
        }

        // 상단 우측 톱니 → 설정 시트(ShaSettingsBus).
        val settingsLabel = stringResource(R.string.settings_title)
        // The 48dp box carries the Button role and the settings label, which is why the icon
        // inside is given a null content description.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 4.dp, end = 4.dp)
                .size(48.dp)
                .semantics { contentDescription = settingsLabel; role = Role.Button }
                .clickableNoRipple { Haptics.tap(); ShaSettingsBus.show() },
            contentAlignment = Alignment.Center,
        ) {
            // ppDim 톤(히어로 Pp 가 아님).
            Icon(Icons.Outlined.Settings, null, modifier = Modifier.size(20.dp), tint = Sha.ppDim)
        }
    }
}

/** Unlock 제출 — busy/빈값 가드 후 비동기 해제. 오타 시 필드 비우고 에러 햅틱. */
private fun submitUnlock(
    scope: CoroutineScope,
    pw: String,
    busy: Boolean,
    ctx: Context,
    setWrong: (Boolean) -> Unit,
    setBusy: (Boolean) -> Unit,
    setPw: (String) -> Unit,
) {
    // An empty password or a running unlock returns with no haptic and no state change.
    if (pw.isEmpty() || busy) return
    // busy is raised before the coroutine starts, so the next recomposition already shows the
    // disabled button and the unlocking label.
    Haptics.thock(); setBusy(true)
    scope.launch {
        // Success leaves wrong false and keeps the typed text. Failure sets wrong, empties the
        // field and plays the error haptic.
        val ok = WalletVault.unlock(ctx, pw)
        // busy is cleared whatever the result, so the button is enabled again after a failed
        // attempt.
        setBusy(false)
        setWrong(!ok)
        if (!ok) { setPw(""); Haptics.error() }
    }
}

/**
 * [submitUnlock] over the unlock screen's state holders, as [SubmitUnlockAction] captures them:
 * the typed password, the busy flag and the wrong-password flag.
 */
@Suppress("UNCHECKED_CAST")
internal fun runVaultGateAction(
    scope: CoroutineScope, pw: MutableState<*>, busy: MutableState<*>, ctx: Context,
    wrong: MutableState<*>,
) {
    // These casts are unchecked. Callers must pass a String holder for pw and Boolean holders for
    // busy and wrong, or the mismatch surfaces as a ClassCastException where the value is used.
    val pwState = pw as MutableState<String>
    val busyState = busy as MutableState<Boolean>
    // The values are read at call time, and the setters write into the same holders, so whichever
    // composable owns them recomposes with the result.
    submitUnlock(scope, pwState.value, busyState.value, ctx,
        { (wrong as MutableState<Boolean>).value = it }, { busyState.value = it }, { pwState.value = it })
}

/* ───────────────────────── 공용 요소 ───────────────────────── */

/** 볼트 경고 박스 (danger 0.5 테두리). */
@Composable
private fun WarningBox() {
    Column(
        Modifier.fillMaxWidth().border(1.dp, Sha.danger.copy(alpha = 0.5f), Sha.shape).padding(14.dp),
    ) {
        Text(stringResource(R.string.vault_warning_title), color = Sha.danger, letterSpacing = 2.sp, style = Sha.mono(11f, FontWeight.ExtraBold))
        Spacer(Modifier.height(6.dp))
        Text(stringResource(R.string.vault_warning_body), color = Sha.ppDim, style = Sha.mono(9f))
    }
}

/**
 * 비밀번호 입력칸(tui 박스). 에코 차단([PasswordVisualTransformation]).
 *
 * 값이 비어 있으면 플레이스홀더를 박스 좌상단(TopStart)에 그린다.
 * [onDone] 이 있으면 IME 액션은 Go 이고 누르면 [onDone] 을 부른다.
 */
@Composable
private fun PwField(
    value: String,
    placeholder: String,
    borderColor: Color = Sha.line,
    onDone: (() -> Unit)? = null,
    onChange: (String) -> Unit,
) {
    // The placeholder and the text field share one Box at TopStart. The placeholder is drawn
    // first, so the field lies over it, and it is dropped once value is non-empty.
    Box(
        Modifier
            .fillMaxWidth()
            .border(1.dp, borderColor, Sha.shape)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        if (value.isEmpty()) {
            Text(placeholder, color = Sha.faint, style = Sha.mono(12f), maxLines = 1)
        }
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = Sha.mono(13f).copy(color = Sha.fg),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = if (onDone != null) ImeAction.Go else ImeAction.Default,
            ),
            keyboardActions = KeyboardActions(onGo = { onDone?.invoke() }),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            cursorBrush = SolidColor(Sha.pp),
        )
    }
}

/**
 * A disabled button shows faint text inside a Sha.line border; an enabled one shows Sha.bg text on
 * a filled background of the given color.
 */
@Composable
private fun GateButton(text: String, enabled: Boolean, color: Color, onClick: () -> Unit) {
    val fg = if (enabled) Sha.bg else Sha.faint
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .let { if (enabled) it.background(color, Sha.shape) else it.border(1.dp, Sha.line, Sha.shape) }
            .clickableNoRipple { if (enabled) onClick() }
            .padding(vertical = 12.dp),
        color = fg,
        letterSpacing = 1.sp,
        style = Sha.mono(12f, FontWeight.ExtraBold),
        textAlign = TextAlign.Center,
    )
}
