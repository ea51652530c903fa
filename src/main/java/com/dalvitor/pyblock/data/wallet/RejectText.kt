package com.dalvitor.pyblock.data.wallet

import android.content.Context
import androidx.annotation.StringRes
import com.dalvitor.pyblock.R

/**
 * Mapa de motivos de broadcast recusado -> texto amigavel. Regras:
 *  - 100% local-first: lista FECHADA de padroes, zero rede, zero parser.
 *  - Fail-closed: padrao desconhecido -> mensagem generica + cabecalho curto
 *    saneado (printable-ASCII, 80 chars) do motivo real, para caber num snackbar.
 */
object RejectText {

    /** @param arg cabecalho saneado do motivo real (so nas mensagens genericas). */
    data class Msg(@StringRes val res: Int, val arg: String? = null)

    fun of(reason: String): Msg {
        /**
         * The lowercase copy is used only for matching. alreadySpent and short_ receive the
         * original text.
         */
        val r = reason.lowercase()
        return when {
            r.isBlank() -> Msg(R.string.rej_unknown)
            // The first match wins, so "spent" outranks the dust, fee and script patterns when a
            // reason has several.
            PublicBroadcast.alreadySpent(reason) || "bad-txns-inputs-missingorspent" in r ->
                Msg(R.string.rej_spent)
            "dust" in r -> Msg(R.string.rej_dust)
            "min relay fee" in r || "mempool min fee" in r ||
                "insufficient fee" in r || "min-fee" in r -> Msg(R.string.rej_fee)
            "premature-spend-of-coinbase" in r ||
                ("coinbase" in r && "premature" in r) -> Msg(R.string.rej_immature)
            "too-long-mempool-chain" in r -> Msg(R.string.rej_chain)
            "non-final" in r || "non-bip68-final" in r -> Msg(R.string.rej_nonfinal)
            "scriptpubkey" in r || "datacarrier" in r || "multi-op-return" in r ->
                Msg(R.string.rej_scriptpubkey)
            else -> Msg(R.string.rej_other, short_(reason))
        }
    }

    /** Cabecalho curto e seguro: printable-ASCII apenas (sem CR/LF), 80 chars. */
    fun short_(reason: String): String =
        UserErrors.redact(reason)
            .filter { it.code in 0x20..0x7e }
            .trim()
            .take(80)
            .ifEmpty { "?" }

    fun text(ctx: Context, reason: String): String {
        val m = of(reason)
        // Only rej_other carries an arg, so only that string is formatted with one.
        return if (m.arg != null) ctx.getString(m.res, m.arg) else ctx.getString(m.res)
    }
}
