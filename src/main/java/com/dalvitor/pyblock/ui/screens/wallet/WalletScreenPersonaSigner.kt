/*
 * Renders the wallet home screen as one composable that swaps in a full sub-screen (persona,
 * backup, view-only or signer) whenever one of four remembered flags is set, and otherwise shows a
 * lock countdown, a backup alert, persona tabs, the BTC address and a history summary. A pending
 * intent raises the signer flag through a launched effect. Registered wallets are collected as
 * state to supply the BTC transaction count. Changes leave the screen through WalletActions
 * callbacks, and each sub-screen clears its own flag from its back handler.
 */
package com.dalvitor.pyblock.ui.screens.wallet

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.dalvitor.pyblock.data.wallet.BtcPrice
import com.dalvitor.pyblock.data.wallet.VanityWallet
import com.dalvitor.pyblock.ui.components.CopyGlyph
import com.dalvitor.pyblock.ui.components.clickableNoRipple
import com.dalvitor.pyblock.ui.sha.Sha
import java.util.Locale

private val KindOrder = listOf(
    KeyKind.BTC,
    KeyKind.BTC_TESTNET,
    KeyKind.EVM,
    KeyKind.SOL,
    KeyKind.TRX,
    KeyKind.XMR,
)
/**
 * The if-chain below fixes precedence: persona, then backup, then view-only, then signer. For
 * example, with backupOpen and signerOpen both true, BackupScreen is shown, and the signer appears
 * only after backing out.
 */
@Composable
fun WalletScreen(
  requestUnlock: () -> Unit,
  addresses: Map<KeyKind, String>,
  lockIn: String,
  fetching: Boolean,
  actions: WalletActions,
  pendingIntent: WalletIntent,
  persona: Persona = Persona.crypto,
) {
  // The flags are remembered, so they survive recomposition but reset to false when this
  // composable leaves composition.
  var signerOpen by remember { mutableStateOf(false) }
  var viewOnlyOpen by remember { mutableStateOf(false) }
  var personaOpen by remember { mutableStateOf(false) }
  var backupOpen by remember { mutableStateOf(false) }
  // A pending deep-link opens the signer.
  LaunchedEffect(pendingIntent.v) {
    // The effect only ever opens the signer. It reruns only when pendingIntent.v changes, so
    // backing out of the signer while the same intent is still pending does not reopen it.
    if (pendingIntent.v != null) signerOpen = true
  }
  var backedUp by remember { mutableStateOf(false) }

  // Each emission from the wallet flow recomposes the screen, which refreshes the transaction
  // counts in the history caption.
  val wallets: List<VanityWallet> by RegisteredWallets.wallets.collectAsState()

  if (personaOpen) {
    PersonaScreen(
      persona = persona,
      onPersona = actions.setPersona,
      onShowSeed = actions.revealSeed,
      onBack = { personaOpen = false },
    )
  } else if (backupOpen) {
    BackupScreen(
      onRevealSeed = actions.revealSeed,
      onBack = { backupOpen = false },
    )
  } else if (viewOnlyOpen) {
    ViewOnlyScreen(onBack = { viewOnlyOpen = false })
  } else if (signerOpen) {
    SignerScreen(
      vmKey = actions.vaultKey,
      externalIntent = pendingIntent.v,
      onConsumed = actions.consumeIntent,
      onBack = { signerOpen = false },
    )
  } else {
    Column(Modifier.fillMaxWidth()) {
      // ScreenHead — lock countdown.
      Row(
        Modifier
          .horizontalBorder()
          .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // lock countdown, only while a wallet is open
        if (lockIn.isNotEmpty()) {
          Text(
            lockIn,
            color = Sha.ppDim,
            style = Sha.mono(11f),
            modifier = Modifier.padding(end = 10.dp),
          )
        }
      }

      // Tapping anywhere in this row opens BackupScreen. backedUp selects both the alert wording
      // and the button label.
      Row(
        Modifier.clickableNoRipple { backupOpen = true }.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Box(Modifier.weight(1f)) {
          if (backedUp) {
            Column {
              AlertKv("backup confirmed", color = Sha.pp)
              AlertSub("you can recover this wallet from the phrase it's backed up to")
            }
          } else {
            Column {
              AlertKv("not backed up — private keys are held in memory only", color = Sha.warn)
              AlertSub("it resets if this device is locked, lost, or restarted — tap to back up the recovery phrase")
            }
          }
        }
        Spacer(Modifier.width(12.dp))
        Text(
          if (backedUp) "View" else "Back up",
          color = Sha.pp,
          style = Sha.mono(13f),
        )
      }

      ListTabGroup(
        labels = listOf("Crypto", "Stocks", "Funds", "Luxury"),
        selectedIndex = when (persona) {
          Persona.crypto -> 0
          Persona.apple -> 1
          Persona.stocks -> 2
          Persona.luxury -> 3
          Persona.betting -> 3
        },
        onSelected = { i ->
          actions.setPersona(
            when (i) {
              // Index 1, labelled Stocks, sets apple, and index 2, labelled Funds, sets stocks.
              // Tab 3 always sets luxury, so betting cannot be picked here, and any other index
              // falls back to crypto.
              0 -> Persona.crypto
              1 -> Persona.apple
              2 -> Persona.stocks
              3 -> Persona.luxury
              else -> Persona.crypto
            }
          )
        },
      )

      Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 32.dp)) {
        Label("BTC")
        // A missing BTC address gives an empty prefix through orEmpty, so the edit hint still
        // shows.
        Caption("${addresses[KeyKind.BTC]?.midTruncate().orEmpty()} ✏  (tap to edit)")
      }
      Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Label("History")
        // The count comes from the first registered BTC wallet, or 0 if there is none. Only the
        // wording around it depends on fetching.
        val historyLabel = if (fetching) {
          "Loading BTC mainnet history… (~${wallets.firstOrNull { it.kind == KeyKind.BTC }?.txCount ?: 0} txs)"
        } else {
          "loaded · ${wallets.firstOrNull { it.kind == KeyKind.BTC }?.txCount ?: 0} txs"
        }
        // Kotlin's uppercase is locale-invariant, so "loaded · 12 txs" becomes "LOADED · 12 TXS"
        // on every device.
        Caption(historyLabel.uppercase())
      }
    }
  }
}
