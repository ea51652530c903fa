/*
 * Keeps a map from an identity to the DM key it has bound, with expiry and creation times,
 * persisted as "dmKey|expiresAt|createdAt" strings keyed by identity. The map is read once from
 * preferences into memory and then shared by every call; forget drops it so the next call reloads.
 * note only accepts newer bindings. dmKeyFor and identityFor resolve in both directions, each
 * falling back to the key it was given.
 */
package com.dalvitor.pyblock.data.nostr

import android.content.Context

object DmKeyDirectory {

    private const val PREFS = "pyblock_dm_keys"

    /**
     * Null means not yet loaded; load fills it under the same object monitor that the synchronized
     * methods use.
     */
    @Volatile private var mem: MutableMap<String, DmKeyAttestation.Binding>? = null
    fun forget() { mem = null }

    private fun load(ctx: Context): MutableMap<String, DmKeyAttestation.Binding> {
        mem?.let { return it }
        synchronized(this) {
            mem?.let { return it }
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val out = HashMap<String, DmKeyAttestation.Binding>()
            for ((identity, v) in prefs.all) {
                // Entries that are not strings, lack exactly three fields, or have non-numeric
                // times are skipped.
                val f = (v as? String)?.split('|') ?: continue
                if (f.size != 3) continue
                out[identity] = DmKeyAttestation.Binding(
                    identity, f[0],
                    f[1].toLongOrNull() ?: continue,
                    f[2].toLongOrNull() ?: continue)
            }
            mem = out
            return out
        }
    }

    @Synchronized
    fun note(ctx: Context, b: DmKeyAttestation.Binding): Boolean {
        val m = load(ctx)
        val cur = m[b.identity]
        // A binding whose createdAt is equal or older is ignored. For example, if 100 is stored,
        // an incoming 100 returns false.
        if (cur != null && cur.createdAt >= b.createdAt) return false
        m[b.identity] = b
        // The memory map is updated first, and apply then writes to disk asynchronously.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(b.identity, "${b.dmKey}|${b.expiresAt}|${b.createdAt}").apply()
        return true
    }

    /** The DM key to address [identity] at, only if that key still resolves back to
     *  [identity]; otherwise [identity] itself. */
    @Synchronized
    fun dmKeyFor(ctx: Context, identity: String, now: Long = System.currentTimeMillis() / 1000): String =
        resolveTarget(load(ctx), identity, now)

    @Synchronized
    fun identityFor(ctx: Context, dmKey: String, now: Long = System.currentTimeMillis() / 1000): String =
        resolveOwner(load(ctx), dmKey, now)

    @Synchronized
    fun known(ctx: Context, identity: String): Boolean = load(ctx).containsKey(identity)

    fun resolveTarget(m: Map<String, DmKeyAttestation.Binding>, identity: String, now: Long): String {
        val b = m[identity] ?: return identity
        if (b.expiresAt <= now) return identity
        // If A binds K and B later binds K, K's owner is B, so A is addressed directly.
        if (resolveOwner(m, b.dmKey, now) != identity) return identity
        return b.dmKey
    }

    /**
     * Picks the newest unexpired binding that claims dmKey and returns dmKey itself when there is
     * none.
     */
    fun resolveOwner(m: Map<String, DmKeyAttestation.Binding>, dmKey: String, now: Long): String =
        m.values.filter { it.dmKey == dmKey && it.expiresAt > now }
            .maxByOrNull { it.createdAt }?.identity ?: dmKey
}
