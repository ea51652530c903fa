package com.dalvitor.pyblock.data.mesh

import android.content.SharedPreferences
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONException
import org.json.JSONObject

object Mesh {
    private val background: StateFlow<Boolean>
    private val scanMode: StateFlow<MeshM1.ScanMode>
    private val outbox: MeshOutbox

    enum class Delivery { SENDING, SENT, DELIVERED, READ, FAILED, QUEUED, CARRIED }

    data class PrivateItem(val message: MeshChatMessage, val delivery: Delivery)

    enum class Status { OFF, NO_PERMISSION, BLUETOOTH_OFF, UNSUPPORTED, ON }

    /** Snapshot of the live mesh statistics; [hops] maps a hop count to how many peers were reached that way. */
    data class StatusSnapshot(
        val nearby: Int = 0,
        val direct: Int = 0,
        val heardToday: Int = 0,
        val hops: Map<Int, Int> = emptyMap(),
        val relaysWaiting: Int = 0,
        val relayBytes: Int = 0,
        val links: Int = 0,
        val outbox: Int = 0,
        val scanMode: MeshM1.ScanMode = MeshM1.ScanMode.FOREGROUND,
        val background: Boolean = false,
        val backgroundRunning: Boolean = false,
        val autoStopped: Boolean = false,
        val quietMs: Long = 0L,
        val rekeys: Int = 0,
        val carrying: Int = 0,
        val carryingBytes: Long = 0,
        val pickedUp: Int = 0,
    )

    /** Trust store backed by SharedPreferences, mirrored in memory. */
    private class PrefsTrustStore(private val p: SharedPreferences) : MeshTrustStore {
        // In-memory copy of the pins, so lookups don't read the prefs file.
        private var mem = MemoryMeshTrustStore()
        init {
            // Corrupt stored JSON leaves the store empty instead of throwing from the constructor.
            runCatching {
                val o = JSONObject(p.getString("trust", null) ?: "{}")
                // Entries whose value is not valid hex of exactly 32 bytes are skipped.
                o.keys().forEach { fp ->
                    hexToBytes(o.optString(fp))?.takeIf { it.size == 32 }?.let { mem.put(fp, it) }
                }
            }
        }
        override fun get(fingerprint: String) = mem.get(fingerprint)
        @Synchronized
        @Throws(JSONException::class)
        override fun put(fingerprint: String, signingKey: ByteArray) {
            // An identical key already pinned returns early, so the prefs file is not rewritten.
            if (mem.get(fingerprint)?.contentEquals(signingKey) == true) return
            mem.put(fingerprint, signingKey)
            // The stored JSON is read again rather than built from memory; a missing or
            // unparseable value starts from an empty object.
            val o = runCatching { JSONObject(p.getString("trust", null) ?: "{}") }.getOrDefault(JSONObject())
            // Remove before put so a re-pinned fingerprint moves to the end of the key order and
            // counts as newest for eviction.
            o.remove(fingerprint); o.put(fingerprint, toHex(signingKey))
            // Cap the set at 256, dropping the oldest entries — JSONObject keys() keeps insertion
            // order, so this is a crude FIFO eviction.
            while (o.length() > 256) o.remove(o.keys().next())
            // apply() writes asynchronously, unlike clear().
            p.edit().putString("trust", o.toString()).apply()
        }

        /** Forget every pin. Commits synchronously. */
        @Synchronized
        fun clear(): Boolean {
            mem = MemoryMeshTrustStore()
            return p.edit().remove("trust").commit()
        }
    }
}
