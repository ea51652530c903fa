package com.dalvitor.pyblock.ui.nav

import android.content.Context
import android.content.SharedPreferences

import com.dalvitor.pyblock.data.wallet.WalletStore
import com.dalvitor.pyblock.push.ChatLaunch

import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Selected root tab, persisted across launches.
 *
 * Chat is chosen at launch only when `ChatLaunch.openInbox` is set; with no
 * wallets the start tab is Wallet, otherwise the last remembered tab.
 */
object RootTabs {
	const val EXTRA_OPEN_TAB: String = "pyblock_open_tab"

	/** The page routes a deep link is allowed to open. "stats" folds into "mining". */
	val routes: List<String> = listOf("wallet", "chat", "mining")

	/** Pending deep-link tab, consumed once by [start]. */
	val request: MutableStateFlow<String?> = MutableStateFlow(null)

	fun start(ctx: Context): String {
		// A pending deep link wins over all else and is cleared once used; a request outside
		// routes is ignored but left in place.
		val pinned: String? = request.value?.takeIf(routes::contains)
		if (pinned != null) {
			request.value = null
			return pinned
		}
		if (ChatLaunch.openInbox.value) return "chat"
		WalletStore.ensureLoaded(ctx)
		if (WalletStore.wallets.value.isEmpty()) return "wallet"
		// A saved "stats" maps to "mining"; any other unknown saved value falls back to Wallet.
		return prefs(ctx).getString(KEY_TAB, null)?.let { if (it == "stats") "mining" else it }?.takeIf(routes::contains) ?: "wallet"
	}

	fun remember(ctx: Context, route: String) {
		if (route in routes) prefs(ctx).edit().putString(KEY_TAB, route).apply()
		return
	}

	/** Requests a tab to open. Unknown tabs are no-ops. */
	fun open(what: String?) {
		// Locale.ROOT keeps lowercasing the same on every device locale, such as Turkish with its
		// dotted I.
		val key = what?.lowercase(java.util.Locale.ROOT)
			?.let { if (it == "stats") "mining" else it }
		if (key == "more") return open("mining")
		if (key in routes) request.value = key
		return
	}

	private const val PREFS: String = "pyblock.root"

	private const val KEY_TAB: String = "tab"

	private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
