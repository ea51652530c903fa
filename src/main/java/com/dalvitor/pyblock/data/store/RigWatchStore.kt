package com.dalvitor.pyblock.data.store

import com.dalvitor.pyblock.data.net.ProRepo
import com.dalvitor.pyblock.data.net.RwTierCfg
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Rig Watch: push alerts when a mining rig stops sending shares. The targets live on the
 * membership backend (signed calls through [ProRepo]); this mirrors them for the worker rows.
 * Arming is a whale perk the server enforces; a refused arm comes back as a warning.
 */
object RigWatchStore {

    /** The signed endpoint: GET lists, POST `{"action":"arm"|"disarm",…}` changes. */
    const val PATH = "/api/app/rig_watch.php"

    /** Grace before an alert when the server names none: the ten minutes after which a rig reads offline. */
    private const val GRACE_FALLBACK = 600

    /** One armed alert: [kind] ("offline") for [btcAddress], one worker of it or (null) all. */
    @Serializable
    data class Target(
        val id: Int,
        @SerialName("btc_address") val btcAddress: String,
        @SerialName("worker_name") val workerName: String? = null,
        val kind: String,
        val chain: String? = null,
    )

    /** [enabled]: the server offers Rig Watch to this device. */
    data class State(val enabled: Boolean = false, val isWhale: Boolean = false, val targets: List<Target> = emptyList())

    @Serializable
    private data class Listing(
        val ok: Boolean = false,
        val enabled: Boolean = false,
        val targets: List<Target> = emptyList(),
        @SerialName("tier_cfg") val tierCfg: RwTierCfg? = null,
        val error: String? = null,
    )

    @Serializable
    private data class Change(val ok: Boolean = false, val target: Target? = null, val warning: String? = null, val error: String? = null)

    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private val _graceDefault = MutableStateFlow(GRACE_FALLBACK)
    /** Seconds without shares before an alert fires, per the server's policy for this tier. */
    val graceDefault: StateFlow<Int> = _graceDefault.asStateFlow()

    /** Reloads the targets; an unreachable server keeps what was shown. */
    suspend fun refresh() {
        val (code, body) = ProRepo.perkCall("GET", PATH, null)
        val l = body?.takeIf { code == 200 }?.let { decode(Listing.serializer(), it) }?.takeIf { it.ok } ?: return
        _state.value = State(l.enabled, EntitlementsStore.isWhale, l.targets)
        _graceDefault.value = l.tierCfg?.graceDefault?.takeIf { it > 0 } ?: GRACE_FALLBACK
    }

    /**
     * Arms an offline alert for [address] ([worker], or the whole address when null) on [chain].
     * Null when armed cleanly, else the warning to show (the server's, or "network").
     */
    suspend fun armOffline(address: String, worker: String?, chain: String): String? {
        val req = buildJsonObject {
            put("action", "arm"); put("kind", "offline"); put("btc_address", address)
            put("worker_name", worker); put("chain", chain)
        }
        val (code, body) = ProRepo.perkCall("POST", PATH, req.toString().toByteArray())
        val c = body?.let { decode(Change.serializer(), it) }
        if (code != 200 || c == null || !c.ok) return c?.error ?: if (code < 0) "network" else "http$code"
        c.target?.let { t -> _state.value = _state.value.let { it.copy(targets = it.targets.filterNot { o -> o.id == t.id } + t) } }
        return c.warning
    }

    /** Removes [target]; it leaves the list only once the server agreed. */
    suspend fun disarm(target: Target) {
        val req = buildJsonObject { put("action", "disarm"); put("id", target.id) }
        val (code, body) = ProRepo.perkCall("POST", PATH, req.toString().toByteArray())
        if (code == 200 && body?.let { decode(Change.serializer(), it) }?.ok == true) {
            _state.value = _state.value.let { it.copy(targets = it.targets.filterNot { o -> o.id == target.id }) }
        }
    }

    private fun <T> decode(s: kotlinx.serialization.KSerializer<T>, body: String): T? =
        runCatching { json.decodeFromString(s, body) }.getOrNull()
}
