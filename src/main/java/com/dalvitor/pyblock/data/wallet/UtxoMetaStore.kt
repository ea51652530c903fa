package com.dalvitor.pyblock.data.wallet

import android.content.Context
import com.dalvitor.pyblock.data.store.SecurePrefs

/** The user's notes on coins: a label each, and which coins are frozen (never spent) with their values. */
object UtxoMetaStore {
    private const val PREFS = "utxo_meta"

    private fun prefs(ctx: Context) = SecurePrefs.open(ctx, PREFS, "${PREFS}_plain")

    /** The keys (`txid:vout`) of the frozen coins. */
    fun frozenKeys(ctx: Context): Set<String> =
        prefs(ctx).all.keys.filter { it.startsWith("frozen:") }.map { it.removePrefix("frozen:") }.toSet()

    /** The value of the frozen coins. */
    fun frozenSats(ctx: Context): Long =
        prefs(ctx).all.entries.filter { it.key.startsWith("frozen:") }.sumOf { it.value.toString().substringAfter('|').toLongOrNull() ?: 0L }

    /** Freezes coin [key] of wallet [walletId], or thaws it when frozen; returns whether it is frozen now. */
    fun toggleFrozen(ctx: Context, key: String, valueSats: Long, walletId: String): Boolean {
        val p = prefs(ctx)
        val frozen = !p.contains("frozen:$key")
        p.edit().apply { if (frozen) putString("frozen:$key", "$walletId|$valueSats") else remove("frozen:$key") }.commit()
        return frozen
    }

    /** Labels coin [key]; an empty [label] removes it. */
    fun setLabel(ctx: Context, key: String, label: String, walletId: String) {
        prefs(ctx).edit().apply { if (label.isBlank()) remove("label:$key") else putString("label:$key", "$walletId|${label.trim()}") }.commit()
    }

    /** The label of coin [key], or empty. */
    fun label(ctx: Context, key: String): String = prefs(ctx).getString("label:$key", null)?.substringAfter('|').orEmpty()
}
