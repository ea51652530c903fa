/*
 * Turns the chat rules-acceptance step into a no-argument callback: the client, preferences and
 * four shared state holders are captured once and passed unchanged to acceptRules on every call.
 */
package com.dalvitor.pyblock.ui.screens.chat

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.dalvitor.pyblock.data.nostr.NostrClient
import com.dalvitor.pyblock.data.nostr.NostrEvent

internal class AcceptRulesAction(
    val client: NostrClient,
    val prefs: SharedPreferences,
    val accepted: MutableState<Boolean>,
    val showRules: MutableState<Boolean>,
    val primed: MutableState<Boolean>,
    val replyTo: MutableState<NostrEvent?>,
) : () -> Unit {
  override fun invoke(): Unit {
    return acceptRules(client, prefs, accepted, showRules, primed, replyTo)
  }
}
