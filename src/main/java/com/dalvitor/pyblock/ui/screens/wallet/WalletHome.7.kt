package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import com.dalvitor.pyblock.data.wallet.RicochetRecord
import com.dalvitor.pyblock.data.wallet.SendStatusStore
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.sha.ShaArrow

/**
 * Reading value counts as a state read, so a composable calling this recomposes when the flag
 * changes.
 */
private fun yourPaynymFlagOfA(s: MutableState<Boolean>): Boolean = s.value

private fun setYourPaynymFlagA(s: MutableState<Boolean>, v: Boolean) { s.value = v }

private fun yourPaynymFlagOfB(s: MutableState<Boolean>): Boolean = s.value

private fun setYourPaynymFlagB(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/**
 * The text is set before the haptic tap, so the tap confirms a copy that has already happened.
 * setText replaces any earlier clipboard contents.
 */
private fun copyPaynymToClipboard(clipboard: ClipboardManager, code: String) {
    clipboard.setText(AnnotatedString(code))
    Haptics.tap()
}

private fun floatStateValue(s: State<Float>) = s.value

private fun walletSetValue(s: State<Set<String>>) = s.value

private fun walletRicochetRecords(s: State<List<RicochetRecord>>) = s.value

private fun walletCurrencyRates(s: State<Map<String, Double>>): Map<String, Double> = s.value

private fun walletCurrencyCode(s: State<String>): String = s.value

private fun walletSetSummary(s: MutableState<HomeSummary>, v: HomeSummary) { s.value = v }

private fun walletFailedSends(s: State<Map<String, SendStatusStore.Failed>>): Map<String, SendStatusStore.Failed> = s.value

/**
 * Writing intValue stores the Int without boxing it.
 */
private fun walletSetInt(s: MutableIntState, v: Int) { s.intValue = v }

private fun currencyRates(s: State<Map<String, Double>>) = s.value

private fun currencyCode(s: State<String>) = s.value

// Entry points that re-invoke the wallet composables with the same arguments.
@Composable
private fun RecomposeAutoSizeText(arg0: String, arg1: TextStyle, arg2: Color, arg3: Modifier, arg4: Float, arg5: Boolean) { AutoSizeText(arg0, arg1, arg2, arg3, arg4, arg5) }

@Composable
private fun RecomposeCurrencyPickerSheet(arg0: () -> Unit) { CurrencyPickerSheet(arg0) }

@Composable
private fun RecomposeInFlight(arg0: ShaArrow, arg1: String, arg2: Color) { InFlight(arg0, arg1, arg2) }

/**
 * The first four parameters are all String, so their order must follow ToolRow's signature
 * exactly, because the compiler cannot catch a swap.
 */
@Composable
private fun RecomposeToolRow(arg0: String, arg1: String, arg2: String, arg3: String, arg4: Color?, arg5: () -> Unit) { ToolRow(arg0, arg1, arg2, arg3, arg4, arg5) }

/**
 * Arguments pass by position, and arg2 through arg11 and arg13 all share the type () -> Unit, so a
 * swapped pair still compiles but wires a callback to the wrong action. Keep the order identical
 * to WalletHome's parameters.
 */
@Composable
private fun RecomposeWalletHome(arg0: WalletViewModel, arg1: List<BipAccount>, arg2: () -> Unit, arg3: () -> Unit, arg4: () -> Unit, arg5: () -> Unit, arg6: () -> Unit, arg7: () -> Unit, arg8: () -> Unit, arg9: () -> Unit, arg10: () -> Unit, arg11: () -> Unit, arg12: (BipAccount) -> Unit, arg13: () -> Unit) { WalletHome(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11, arg12, arg13) }

@Composable
private fun RecomposeYourPaynymScreen(arg0: () -> Unit, arg1: () -> Unit) { YourPaynymScreen(arg0, arg1) }
