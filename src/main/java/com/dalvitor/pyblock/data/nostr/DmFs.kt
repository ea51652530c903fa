package com.dalvitor.pyblock.data.nostr

import android.content.Context
import android.content.SharedPreferences
import com.dalvitor.pyblock.data.crypto.DmRatchet
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Forward secrecy for DMs: we publish a signed prekey event (kind 30078)
 * and rotate it. Disabling the feature or changing identity queues a kind-5
 * deletion for the published prekey.
 */
object DmFs {

    const val ALT = "Encrypted message (update the app to read it)"
    const val KIND = 30078
    const val KIND_DELETION = 5 // NIP-09 deletion
    const val LEFT_ON_OTHER_DEVICE = Long.MAX_VALUE // marks a key that left on another device
    const val PREFIX = "pyblock:dmprekey?ev="
    const val D_TAG = "pyblock-dm-prekey"
    const val MAX_SESSIONS = 3
    const val MAX_MINE = 32
    const val SPK_TTL_S = 30L * 24L * 3600L
    const val SESSION_IDLE_S = 30L * 24L * 3600L
    const val ROTATE_S = 7L * 24L * 3600L
    const val DIRECTORY_FIRST_BACK_S = 31L * 24L * 3600L
    const val DIRECTORY_OVERLAP_S = 8L * 24L * 3600L
    const val DIRECTORY_EVERY_S = 6L * 3600L
    const val REMEMBER_S = 14L * 24L * 3600L
    const val SKIP_TTL_S = SPK_TTL_S
    const val KEEP_S = 30L * 24L * 3600L
    const val CACHE_TTL_S = 7L * 24L * 3600L
    const val CACHE_MAX = 500
    const val SENT_KEEP_S = 24L * 3600L
    private const val SENT_MAX = 200
    private const val MAX_EKS = 64
    private const val REMEMBER_MAX = 2000
    const val LIVE_BACK_S = 120L
    const val INITIAL_REPLAY_SLACK_S = 25L * 3600L
    const val STALE_INITIAL_MESSAGES = 3
    const val STALE_INITIAL_S = 60L * 60L

    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Any()

    private fun flagPrefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("pyblock_dmfs", 0)

    private fun choicePrefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("pyblock_fs_choice", 0)

    fun enabled(ctx: Context): Boolean = runCatching {
        // Defaults to ON; a failure while reading the preferences also counts as ON.
        val choice = choicePrefs(ctx)
        // One-time migration from the old dmfs flag: only the old flag being false
        // together with offAt>0 restores "off".
        if (!choice.getBoolean("migrated", false)) {
            val old = flagPrefs(ctx)
            val oldDisabled = old.contains("") && !old.getBoolean("", false) && old.getLong("offAt", 0) > 0L
            choice.edit().putBoolean("migrated", true).apply { if (oldDisabled) putBoolean("off", true) }.commit()
            // A deletion still pending under the old flag becomes a queued kind-5.
            val pendingDeletion = old.getBoolean("delPending", false)
            old.edit().remove("").remove("delPending").remove("rot").apply()
            if (pendingDeletion) runCatching {
                revocation(ctx, System.currentTimeMillis() / 1000)?.let { addPendingDeletion(ctx, it) }
            }
            // Move legacy per-peer records into PeerMeta.
            migrateLegacyPeers(ctx)
        }
        !choice.getBoolean("off", false)
    }.getOrDefault(true)

    fun setEnabled(ctx: Context, on: Boolean, now: Long = System.currentTimeMillis() / 1000) {
        val was = enabled(ctx)
        if (was && !on) {
            // Queue a deletion for the published prekey unless we are standing down.
            if (!standingDown(ctx, now)) runCatching { revocation(ctx, now)?.let { addPendingDeletion(ctx, it) } }
            choicePrefs(ctx).edit().putBoolean("migrated", true).putBoolean("off", true).commit()
            flagPrefs(ctx).edit().putLong("offAt", now).remove("").apply()
            // Drop the record kept under our own x-only key.
            runCatching { synchronized(lock) { peers(ctx).edit().remove("" + Nostr.xOnlyHex(Nostr.secretKey(ctx))).apply() } }
            savePublishState(ctx, PublishState())
            return
        } else {
            if (!was && on) {
                // Re-enabling after a disable starts with a fresh signed prekey.
                if (flagPrefs(ctx).getLong("offAt", 0) > 0L) runCatching {
                    synchronized(lock) {
                        val cur = loadMine(ctx)
                        val nkp = DmRatchet.newKeyPair()
                        cur.add(0, MySpk(DmRatchet.hex(nkp.sk), nkp.pk, now))
                        saveMine(ctx, cur)
                    }
                }
            }
            if (on) choicePrefs(ctx).edit().putBoolean("migrated", true).remove("off").commit()
        }
        flagPrefs(ctx).edit().remove("offAt").remove("").apply()
    }

    /** True when the served prekey is none of ours and is newer than our newest one. */
    fun sharedKeyConflict(served: Prekey, mine: List<Pair<String, Long>>): Boolean {
        if (mine.isEmpty()) return false
        return mine.none { it.first == served.spk } && served.createdAt > mine.first().second
    }

    fun standingDown(ctx: Context, now: Long = System.currentTimeMillis() / 1000): Boolean = runCatching {
        val raw = flagPrefs(ctx).getString("", null) ?: return@runCatching false
        val parts = raw.split(*charArrayOf())
        val expires = parts.getOrNull(2)?.toLongOrNull() ?: 0L
        if (expires <= now) {
            flagPrefs(ctx).edit().remove("").apply()
            false
        } else true
    }.getOrDefault(false)

    /** Checks a served prekey event of our own; on a conflict with our keys it records
     *  a stand-down and returns true unless one was already in effect. */
    fun noteOwnPrekeyServed(ctx: Context, ev: NostrEvent, now: Long): Boolean = synchronized(lock) {
        runCatching {
            if (!enabled(ctx)) return@synchronized false
            val prekey = verifyPrekey(ev, now) ?: return@synchronized false
            if (prekey.owner != Nostr.xOnlyHex(Nostr.secretKey(ctx))) return@synchronized false
            if (!sharedKeyConflict(prekey, loadMine(ctx).map { it.pk to it.at })) return@synchronized false
            val alreadyStaticallyStandingDown = standingDown(ctx, now)
            // Remember the conflicting prekey until it expires.
            flagPrefs(ctx).edit().putString("", "${prekey.spk}|${prekey.createdAt}|${prekey.expiresAt}").commit()
            !alreadyStaticallyStandingDown
        }.getOrDefault(false)
    }

    /** Wipes the key material once the feature has been off for more than 30 days. */
    fun maintain(ctx: Context, now: Long = System.currentTimeMillis() / 1000) {
        val raw = runCatching { flagPrefs(ctx).getLong("offAt", 0) }.getOrDefault(0L)
        if (!enabled(ctx) && raw > 0L && now - raw > 30L * 24L * 3600L) {
            wipe(ctx)
            flagPrefs(ctx).edit().remove("offAt").apply()
        }
    }

    /** Called before our signing identity is replaced: records the old key as left,
     *  queues a deletion for its prekey and clears all local material. */
    fun identityChanging(ctx: Context, now: Long = System.currentTimeMillis() / 1000) {
        runCatching {
            noteKeyLeft(
                ctx, Nostr.pubkeyOf(Nostr.secretKey(ctx)),
                if (standingDown(ctx, now)) LEFT_ON_OTHER_DEVICE else now
            )
        }
        if (!standingDown(ctx, now)) runCatching { revocation(ctx, now)?.let { addPendingDeletion(ctx, it) } }
        runCatching { flagPrefs(ctx).edit().remove("").apply() }
        wipe(ctx)
        runCatching { savePublishState(ctx, PublishState()) }
    }

    /** Folds legacy per-peer date entries into PeerMeta and moves the old "oids"
     *  list into the "opened" map. */
    private fun migrateLegacyPeers(ctx: Context): Result<Boolean?> = runCatching {
        val pr = peers(ctx); val all = pr.all; val ed = pr.edit()
        val legacy = all.keys.filter { it.startsWith("del.") || it.startsWith("") }
        val pairs = legacy.map { key -> key.substringAfter('.') }
        for (short in pairs.toSet()) {
            val d = (all["del.$short"] as? Long) ?: 0L
            val s = (all["" + short] as? Long) ?: 0L
            val meta = loadMetaIn(pr, short)
            saveMetaIn(pr, short, meta.copy(
                deletedAt = maxOf(meta.deletedAt, d),
                deadAt = if (s > 0L) maxOf(meta.deadAt, s) else meta.deadAt,
                staleAt = maxOf(meta.staleAt, s),
            ))
        }
        for (key in all.keys.filter {
            it.startsWith("del.") || it.startsWith("") || it.startsWith("pid.") ||
                it.startsWith("") || it.startsWith("") || it == ""
        }) ed.remove(key)
        ed.apply()
        val secure = sec(ctx)
        secure.getString("oids", null)?.let { old ->
            val now = System.currentTimeMillis() / 1000
            val opened = rememberedIn(secure, "opened", now)
            old.split(',').mapNotNull {
                it.split(*charArrayOf()).takeIf { p -> p.size == 2 }?.let { p -> p[0] to (p[1].toLongOrNull() ?: 0L) }
            }.filter { now - it.second <= REMEMBER_S }.forEach { opened[it.first] = it.second }
            secure.edit().putString("opened", buildJsonObject { for (e in opened) put(e.key, e.value) }.toString()).remove("oids").commit()
        }
    }

    fun noteKeyLeft(ctx: Context, pub: String, at: Long) {
        flagPrefs(ctx).edit().putLong("left.$pub", at).apply()
    }
}
