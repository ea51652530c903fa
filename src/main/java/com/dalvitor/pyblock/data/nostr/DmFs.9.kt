package com.dalvitor.pyblock.data.nostr

import android.content.Context
import com.dalvitor.pyblock.data.crypto.DmRatchet
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.put

/**
 * Secure-DM secret store, kept in SharedPreferences. Every store change runs
 * under the one [lock].
 */
object DmFs {

    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Any()

    // ---- Namespace map --------------------------------------------------------

    /** Clears the secret store (synchronously, failures ignored) and the peer store. */
    fun wipe(ctx: Context) {
        synchronized(lock) {
            // Only the secret-store clear has its failure swallowed. The peer store is cleared
            // with apply, which writes asynchronously, and a failure there propagates.
            runCatching { sec(ctx).edit().clear().commit() }
            peers(ctx).edit().clear().apply()
        }
    }

    /** Removes the session, prekey and pending entries, the peers' `pev.` entries,
     *  the publish state and the `sd` flag. */
    fun debugForget(ctx: Context): Result<Boolean> = synchronized(lock) {
        runCatching {
            val prefs = sec(ctx)
            val e = prefs.edit()
            prefs.all.keys.filter {
                it.startsWith("s:") || it.startsWith("p:") || it.startsWith("px:") ||
                    it.startsWith("pm:") || it == "pf" || it == "mine" ||
                    it == "pids" || it == "pend"
            }.forEach(e::remove)
            e.commit()
            val peerPrefs = peers(ctx)
            val nip17Ekap = peerPrefs.edit()
            peerPrefs.all.keys.filter { it.startsWith("pev.") }.forEach(nip17Ekap::remove)
            nip17Ekap.commit()
            savePublishState(ctx, PublishState())
            // The Result carries only this last commit's Boolean. Earlier commit results are
            // dropped, and a failure partway leaves the earlier stores already changed.
            flagPrefs(ctx).edit().remove("sd").commit()
        }
    }

    /**
     * Lower time bound for the directory query: 8 days before [last] when it is
     * set and the switch is off, otherwise the last 31 days before [now].
     */
    fun directorySinceFor(last: Long, now: Long, switchOn: Boolean): Long =
        if (!switchOn && last > 0L) last - 691_200L else now - 2_678_400L

    // ---- The Book (snapshot + decrypt input) ----------------------------------

    /** A set of [Session]s plus the kept `eks` values and the optional `lin`. */
    class Book(
        val sessions: List<Session>,
        val eks: List<String>,
        var lin: String? = null,
    )

    /** A session dropped at position [pos], with the reason [why]. */
    class Gone(val s: Session, val pos: Int, val why: String)

    // ---- Sessions (the ratchet store) -----------------------------------------

    class Kept(val sessions: List<Session>, val gone: List<Gone>,
               val lin: String?, val extraSlot: Boolean)

    // ---- Encodings ------------------------------------------------------------

    /** A ratchet message header; the X3DH inputs are present only on a message
     *  that opens a session. */
    data class Header(val dh: String, val pn: Int, val n: Int,
                      val ik: String? = null, val ek: String? = null, val spk: String? = null) {
        /**
         * The session-opening inputs are dropped, because the ratchet header holds only dh, pn and
         * n.
         */
        val ratchet: DmRatchet.Header get() = DmRatchet.Header(dh, pn, n)
        val initial: Boolean get() = ik != null && ek != null && spk != null

        fun encode(): String = buildJsonObject {
            put("dh", dh); put("pn", pn); put("n", n)
            // Absent inputs are left out of the JSON rather than written as null, so decode counts
            // zero of them and the header is not treated as initial.
            ik?.let { put("ik", it) }; ek?.let { put("ek", it) }; spk?.let { put("spk", it) }
        }.toString()

        companion object {
            /** Null unless every populated field is hex64, the counters are
             *  non-negative and the three X3DH inputs are all set or all absent. */
            fun decode(s: String): Header? = runCatching {
                val o = json.parseToJsonElement(s).jsonObject
                fun str(k: String): String? = o[k]?.jsonPrimitive?.content
                // A missing dh, pn or n, or a non-integer counter, throws here, and runCatching
                // turns that into a null result.
                Header(str("dh")!!.lowercase(), o["pn"]!!.jsonPrimitive.int,
                    o["n"]!!.jsonPrimitive.int,
                    str("ik")?.lowercase(), str("ek")?.lowercase(), str("spk")?.lowercase())
                    .takeIf {
                        // Header fields are lowercased before this check, so uppercase hex is
                        // accepted and kept in lowercase. The count rule rejects a header with
                        // only one or two of the three session-opening inputs.
                        hex64(it.dh) && it.pn >= 0 && it.n >= 0 &&
                            listOfNotNull(it.ik, it.ek, it.spk).all(::hex64) &&
                            listOf(it.ik, it.ek, it.spk).count { f -> f != null } in setOf(0, 3)
                    }
            }.getOrNull()
        }
    }

    /** A relay filter on one tag value of one event kind. */
    data class LiveFilter(val kind: Int, val tag: String, val value: String,
                          val since: Long, val limit: Int = 200)

    /** An own signed prekey: secret, public key and creation time. */
    private data class MySpk(val sk: String, val pk: String, val at: Long)
}
