package com.dalvitor.pyblock.data.store

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalvitor.pyblock.data.model.Entitlements
import com.dalvitor.pyblock.data.net.ProRepo

/**
 * EntitlementsStore — the local source of truth for the server tier/skins.
 *
 * The client never authors a tier or skin: it only caches the answer the
 * server confirmed ([set]). While that confirmation is live it wins outright;
 * once it is gone the last confirmed answer is kept — and persisted — as a
 * local fallback (see [CachedTier]). Sign-out/deletion clears this store — and
 * its persisted copy — entirely.
 */
object EntitlementsStore {

    private const val PREFS = "pyblock.tier"
    private const val KEY = "confirmed"

    private var prefs: SharedPreferences? = null

    /** The last server answer this process received; null if none arrived.
     * Compose-observable. Not persisted; the persisted [cached] record is the
     * cold-start fallback. */
    var ent: Entitlements? by mutableStateOf(null)
        private set

    /** Fallback: the last confirmed server answer, persisted. Read only
     * when [ent] is null. */
    var cached: CachedTier? by mutableStateOf(null)
        private set

    /**
     * The tier to treat the device as: a live answer decides on its own
     * (anything but pro/whale counts as free), otherwise the cached record's
     * effective tier, else free.
     */
    val tier: String
        get() = ent?.let { e -> if (e.tier == "pro" || e.tier == "whale") e.tier else "free" }
            ?: cached?.effectiveTier(now())
            ?: "free"

    val isWhale: Boolean get() = tier == "whale"

    /** pro OR whale. */
    val isPro: Boolean get() = tier == "pro" || tier == "whale"

    /** Tier tag for the Pro badge; null on the free tier. */
    val tierTag: String? get() = if (tier == "free") null else tier

    /** Confirmed skin grants. Live answer wins; otherwise the cached
     * record's effective skins. */
    val skins: List<String>
        get() = ent?.skins ?: cached?.effectiveSkins() ?: emptyList()

    /** When the current tier ends, or null. Live answer wins, then the cached
     * record's expiry. */
    val tierExpiresAt: Long?
        get() = ent?.tierExpiresAt ?: cached?.expiresAt

    /** Whether some server tier/skins answer is known at all. False on a
     * clean install where nothing was ever confirmed. */
    val tierKnown: Boolean get() = ent != null || cached != null

    /** Current time in epoch seconds. */
    private fun now(): Long = System.currentTimeMillis() / 1000

    /** Wire persistence and load the persisted fallback record. */
    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // getString yields null when nothing was ever persisted, so decode must accept null.
        cached = CachedTier.decode(prefs?.getString(KEY, null))
    }

    /** Cache a confirmed answer. Rejects anything that is not ok=true; an
     * accepted answer updates the fallback record and persists it when one
     * results. */
    fun set(e: Entitlements?): Boolean {
        val answer = e
        // A null or not-ok answer changes nothing: ent and cached keep their previous values and
        // the caller gets false.
        if (answer == null || !answer.ok) {
            return false
        }
        ent = answer
        // When afterAnswer returns null, cached becomes null here and nothing is written, so the
        // stored copy from an earlier answer stays on disk.
        cached = CachedTier.afterAnswer(cached, answer, now())?.also { record ->
            prefs?.edit()?.putString(KEY, CachedTier.encode(record))?.apply()
        }
        return true
    }

    /** Forget the tier + skins — sign-out / account deletion. */
    fun clear() {
        // Clearing both makes tier fall back to "free" and tierKnown false until the next accepted
        // answer.
        ent = null
        cached = null
        // apply writes asynchronously, so the removal reaches disk after clear returns.
        prefs?.edit()?.remove(KEY)?.apply()
    }

    /**
     * Pull the confirmed tier from the server and cache it. Does not touch
     * theme enforcement (the caller decides that).
     *
     * Reconciles the lives balance only on an answer that [set] accepted.
     */
    suspend fun refresh(): Boolean {
        val e = ProRepo.entitlements()
        if (!set(e)) return false
        // Reached only after set accepted, so e is non-null here and lives are never reconciled
        // from a rejected answer.
        e?.let { LivesStore.reconcile(it.livesBalance, it.serverTime) }
        return true
    }

    /** Let ThemeStore enforce theme eligibility once some tier answer is
     * known. */
    fun enforceTheme() {
        // On a clean install with no answer yet, enforcement is skipped rather than treating the
        // device as non-whale.
        if (!tierKnown) return
        ThemeStore.enforce(isWhale)
    }
}
