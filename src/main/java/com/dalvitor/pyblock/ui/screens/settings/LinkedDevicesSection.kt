/*
 * Renders the settings section for linking devices into a group. It loads the account status once
 * and lists the group's devices with an unlink action for each non-owner. It also shows a
 * generated pairing code with a one-second countdown, grouped in threes (ABCDEF appears as
 * ABC-DEF), and accepts a six-character code typed from another device. All state lives in
 * remembered Compose holders created here. The network work goes to runLinkStart, runLinkClaim and
 * runUnlinkDevice, which receive the holders they are given to update. LinkBtn draws each action
 * as outlined text that ignores clicks while disabled.
 */
package com.dalvitor.pyblock.ui.screens.settings

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.data.model.AccountStatus
import com.dalvitor.pyblock.data.net.ProRepo
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.shaCard
import com.dalvitor.pyblock.ui.theme.PyTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sección de dispositivos enlazados: lista del grupo, generación de un código de vinculación
 * y entrada de un código de otro dispositivo.
 */
@Composable
fun LinkedDevicesSection() {
    val ctx = LocalContext.current
    // Coroutines launched in this scope belong to the composition and are cancelled when the
    // section leaves it.
    val scope = rememberCoroutineScope()
    // A null code means nothing is shown and no countdown runs; a non-null value shows the code
    // and restarts the countdown effect below.
    val code = remember { mutableStateOf<String?>(null) }
    // Seconds left for the shown code; the countdown loop takes one away per second.
    val expiresIn = remember { mutableIntStateOf(0) }
    val enterCode = remember { mutableStateOf(false) }
    val codeInput = remember { mutableStateOf("") }
    // While true, all three action buttons are disabled.
    val busy = remember { mutableStateOf(false) }
    // Feedback line under the buttons; its colour depends on whether it starts with "✓".
    val msg = remember { mutableStateOf<String?>(null) }
    // Stays null until the first load finishes, and the roster is hidden while it is null.
    val status = remember { mutableStateOf<AccountStatus?>(null) }

    suspend fun refresh() {
        status.value = ProRepo.accountStatus()
    }

    // The Unit key runs the load once, on first composition, not on every recomposition.
    LaunchedEffect(Unit) { refresh() }

    // Countdown del código hasta 0 (al llegar a 0 se oculta).
    LaunchedEffect(code.value) {
        // Keyed on code.value, so a new code starts a fresh loop. Worked example: with expiresIn
        // at 3, it ticks to 2, 1, 0 over about three seconds, then exits. If code becomes null,
        // the loop stops at its next check.
        while (code.value != null && expiresIn.intValue > 0) {
            delay(1000)
            expiresIn.intValue -= 1
        }
        // This also runs when a code arrives while expiresIn is already 0, and it clears that code
        // at once. So expiresIn must be positive by the time code is set.
        if (expiresIn.intValue <= 0) code.value = null
    }

    // Encabezado de sección.
    Text(
        stringResource(R.string.linked_devices_header),
        style = Sha.mono(11f, FontWeight.ExtraBold),
        color = Sha.ppDim,
        letterSpacing = 3.sp,
        maxLines = 1,
    )
    Spacer(Modifier.height(8.dp))

    Column(Modifier.fillMaxWidth().shaCard(14.dp)) {
        Text(
            stringResource(R.string.linked_intro),
            style = Sha.mono(11f),
            color = PyTheme.cyan.copy(alpha = 0.8f),
        )
        Spacer(Modifier.height(12.dp))

        // Roster de dispositivos enlazados (solo si hay grupo con >1). Identifica cada uno por
        // plataforma + "#id"; todos salvo el dueño se pueden desvincular.
        val g = status.value
        // A group with a single device, or an unlinked account, shows no roster at all.
        if (g != null && g.linked && g.devices.size > 1) {
            g.devices.forEach { d ->
                val esDueno = d.id == g.anchorId
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        // Only the first character is uppercased, so "android" becomes "Android".
                        val plat = d.platform.replaceFirstChar { it.uppercase() }
                        val label = buildString {
                            append(plat)
                            // When both apply, the this-device suffix comes before the owner
                            // suffix.
                            if (d.thisDevice) append(stringResource(R.string.linked_this_device_suffix))
                            if (esDueno) append(stringResource(R.string.linked_owner_suffix))
                        }
                        Text(label, style = Sha.mono(12f),
                            color = if (d.thisDevice) PyTheme.cyan else PyTheme.primary)
                        Text("#${d.id}", style = Sha.mono(9f), color = PyTheme.primaryDim)
                    }
                    if (!esDueno) {
                        // The haptic fires immediately; the unlink call then runs asynchronously
                        // with the busy, msg and status holders.
                        val onUnlink: () -> Unit = {
                            Haptics.warning()
                            scope.launch { runUnlinkDevice(d, ctx, busy, msg, status) }
                        }
                        Text(
                            stringResource(R.string.linked_unlink),
                            style = Sha.mono(11f),
                            color = PyTheme.danger,
                            modifier = Modifier.clickableNoRipple(onClick = onUnlink)
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                        )
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
        }

        // Código generado (grande, agrupado de a 3).
        code.value?.let { c ->
            Text(
                c.chunked(3).joinToString("-"),
                style = Sha.mono(30f),
                color = PyTheme.yellow,
                letterSpacing = 4.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            // Reading expiresIn here makes this line recompose on every countdown tick.
            Text(
                stringResource(R.string.linked_code_expires, expiresIn.intValue),
                style = Sha.mono(10f),
                color = PyTheme.primaryDim,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))
        }

        // Entrada del código de vinculación.
        if (enterCode.value) {
            Box(
                Modifier.fillMaxWidth()
                    .border(1.dp, PyTheme.primary.copy(alpha = 0.5f), Sha.shape)
                    .padding(10.dp)
            ) {
                // The placeholder is drawn under the text field inside the same Box and disappears
                // as soon as one character is entered.
                if (codeInput.value.isEmpty()) {
                    Text(
                        stringResource(R.string.linked_code_placeholder),
                        style = Sha.mono(13f),
                        color = PyTheme.primaryDim,
                    )
                }
                // Each edit is normalised in three steps. For example, "ab-12 c9x" is uppercased
                // to "AB-12 C9X", filtered to "AB12C9X", then capped to "AB12C9". isLetterOrDigit
                // is Unicode-aware, so non-Latin letters also pass.
                BasicTextField(
                    value = codeInput.value,
                    onValueChange = {
                        codeInput.value = it.uppercase()
                            .filter { c -> c.isLetterOrDigit() }
                            .take(6)
                    },
                    textStyle = Sha.mono(18f).copy(color = PyTheme.cyan, letterSpacing = 4.sp),
                    cursorBrush = SolidColor(PyTheme.cyan),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.height(8.dp))
        }

        // Fila de acciones: botones de igual peso con altura alineada
        // (IntrinsicSize.Min + fillMaxHeight).
        Row(
            Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Principal: generar (o regenerar) el código a mostrar en ESTE teléfono.
            val generarLabel = stringResource(
                if (code.value == null) R.string.linked_btn_show_code else R.string.linked_btn_new_code
            )
            // The label reads "show code" when no code is visible and "new code" otherwise. Both
            // cases call runLinkStart, which receives code and expiresIn.
            LinkBtn(
                text = generarLabel,
                enabled = !busy.value,
                modifier = Modifier.weight(1f).fillMaxHeight(),
                onClick = {
                    Haptics.thock()
                    scope.launch { runLinkStart(ctx, busy, msg, code, expiresIn) }
                },
            )
            // The second slot changes role. It first reveals the entry field, and from then on it
            // becomes the link button.
            if (!enterCode.value) {
                val enterLabel = stringResource(R.string.linked_btn_enter_code)
                LinkBtn(
                    text = enterLabel,
                    enabled = !busy.value,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    onClick = { Haptics.tap(); enterCode.value = true },
                )
            } else {
                val linkLabel = stringResource(R.string.linked_btn_link)
                // This button is enabled only at exactly six characters, the maximum the input
                // filter allows.
                LinkBtn(
                    text = linkLabel,
                    enabled = !busy.value && codeInput.value.length == 6,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    onClick = {
                        Haptics.thock()
                        scope.launch {
                            // enterCode and codeInput are handed over so the entry field can be
                            // reset after linking, and status so the group is reloaded.
                            runLinkClaim(ctx, busy, msg, codeInput, enterCode, status)
                        }
                    },
                )
            }
        }

        // Messages beginning with "✓" use the primary colour; any other message uses the danger
        // colour.
        msg.value?.let { m ->
            Spacer(Modifier.height(8.dp))
            Text(
                m,
                style = Sha.mono(11f),
                color = if (m.startsWith("✓")) PyTheme.primary else PyTheme.danger,
            )
        }
    }
}

/**
 * Botón de acción: texto mono compacto en una línea, contorno cian si está habilitado o
 * tenue si no; el clic se ignora mientras está deshabilitado.
 */
@Composable
private fun LinkBtn(
    text: String,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The caller's modifier (weight and fillMaxHeight) is applied first. Because the border is
    // drawn before the padding, it surrounds the padded area. A click on a disabled button is
    // still consumed but goes nowhere, because the lambda checks enabled before calling onClick.
    Text(
        text,
        style = Sha.mono(10f, FontWeight.ExtraBold),
        color = if (enabled) Sha.fg else Sha.faint,
        letterSpacing = 1.sp,
        textAlign = TextAlign.Center,
        maxLines = 1,
        modifier = modifier
            .border(1.dp, if (enabled) PyTheme.cyan.copy(alpha = 0.6f) else Sha.line, Sha.shape)
            .clickableNoRipple(onClick = { if (enabled) onClick() })
            .padding(vertical = 10.dp),
    )
}
