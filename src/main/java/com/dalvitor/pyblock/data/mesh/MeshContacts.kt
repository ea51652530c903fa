package com.dalvitor.pyblock.data.mesh

import android.content.Context
import com.dalvitor.pyblock.data.store.SealedFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest

/**
 * Verified contacts: fingerprints the user confirmed, kept on-device in a [SealedFile]
 * and matched against live mesh sessions.
 */
object MeshContacts {

    data class Contact(
        /** 64-hex fingerprint, lowercase. */
        val fingerprint: String,
        val name: String,
        val verifiedAt: Long,
        val method: String,
        /** Optional chat link, at most [MAX_LINK] chars. */
        val chatLink: String? = null,
    )

    const val MAX_NAME = 32
    const val MAX_LINK = 80

    /** How a peer's nickname should be rendered. */
    sealed class Label {
        object Plain : Label()
        data class Verified(val contact: Contact) : Label()
        // same name skeleton as a saved contact, but under a different fingerprint
        data class Impostor(val contact: Contact) : Label()
    }

    /** Pay-request outcome: accept as the verified contact, or hide. */
    sealed class Decision {
        data class Accept(val contact: Contact) : Decision()
        object Hide : Decision()
    }

    private const val ALIAS = "pyblock_mesh_contacts_v1"
    private const val FILE = "mesh_contacts.v1"
    private const val CODE_TAG = "pyblock-mesh-verify-v1"
    // Rendezvous QR: pyblock:meshverify?v=1&fp=<64 hex>&n=<nickname>
    private const val QR_PREFIX = "pyblock:meshverify?"

    private val _contacts = MutableStateFlow<Map<String, Contact>>(emptyMap()) // fp → contact
    val contacts: StateFlow<Map<String, Contact>> = _contacts.asStateFlow()

    // connected peer → contact, recomputed by [refresh]
    private val _verifiedPeers = MutableStateFlow<Map<String, Contact>>(emptyMap()) // peerID → contact
    val verifiedPeers: StateFlow<Map<String, Contact>> = _verifiedPeers.asStateFlow()

    @Volatile private var file: SealedFile? = null
    private val json = Json { ignoreUnknownKeys = true }
    // On-disk shape: n = name, t = verifiedAt, m = method, l = chatLink.
    @Serializable private data class Stored(val n: String, val t: Long, val m: String = "code", val l: String? = null)
    private val mapSer = MapSerializer(String.serializer(), Stored.serializer())

    fun init(ctx: Context) {
        /**
         * Checked again under the lock so concurrent callers open the SealedFile only once; [file]
         * is volatile for the unlocked check.
         */
        if (file != null) return
        synchronized(this) {
            if (file != null) return
            val f = SealedFile(ctx, FILE, ALIAS)
            file = f
            _contacts.value = runCatching {
                // This return leaves init itself, so a missing file leaves the contacts empty
                // while [file] stays set and later saves still persist.
                val bytes = f.read() ?: return
                decode(bytes.toString(Charsets.UTF_8))
            }.getOrDefault(emptyMap())
        }
    }

    /**
     * 12-digit comparison code over the two 64-hex fingerprints. Order-free
     * (sorted join) so both ends compute the same string; bound to [CODE_TAG].
     */
    fun safetyCode(fpA: String, fpB: String): String {
        // Sorting makes safetyCode(a, b) equal safetyCode(b, a); lowercasing first keeps a
        // mixed-case fingerprint from changing the sort order or the hash.
        val (a, b) = listOf(fpA.lowercase(), fpB.lowercase()).sorted()
        val digest = MessageDigest.getInstance("SHA-256").digest("$a|$b|$CODE_TAG".toByteArray())
        var v = 0L
        // Folds the first 8 digest bytes big-endian into one Long; the `and 0xFF` stops negative
        // bytes from sign-extending over the bits already shifted in.
        for (i in 0 until 8) v = (v shl 8) or (digest[i].toLong() and 0xFF)
        // unsigned modulo over the first 64 bits of the digest
        return java.lang.Long.remainderUnsigned(v, 1_000_000_000_000L).toString().padStart(12, '0')
    }

    /** 12 digits in 4-blocks for ease of reading aloud ("0428 1177 3391"). */
    fun displayCode(code: String): String = code.chunked(4).joinToString(" ")

    /** Encode the rendezvous QR text (nickname clamped ≤32 chars, URL-escaped). */
    fun qrText(fingerprint: String, nickname: String): String {
        // URLEncoder writes spaces as '+', so they are rewritten as %20. parseQr's URLDecoder
        // turns %20 back into a space.
        val n = URLEncoder.encode(nickname.take(MAX_NAME), "UTF-8").replace("+", "%20")
        return "${QR_PREFIX}v=1&fp=${fingerprint.lowercase()}&n=$n"
    }

    /**
     * Parse a rendezvous QR: version 1, a fingerprint of 64 hex chars (lowercased) and
     * an optional nickname; duplicate or malformed parameters are rejected.
     * → (fingerprint, nickname) or null.
     */
    fun parseQr(text: String): Pair<String, String>? {
        if (!text.trim().startsWith(QR_PREFIX)) return null
        val params = HashMap<String, String>()
        for (part in text.trim().removePrefix(QR_PREFIX).split('&')) {
            val eq = part.indexOf('=')
            // Rejects a part with no '=' and one with an empty key, so the whole QR fails rather
            // than skipping the part.
            if (eq <= 0) return null
            val k = part.substring(0, eq)
            if (k in params) return null // duplicate parameter = ambiguous = rejected
            params[k] = runCatching { URLDecoder.decode(part.substring(eq + 1), "UTF-8") }
                .getOrNull() ?: return null
        }
        if (params["v"] != "1") return null
        val fp = params["fp"]?.lowercase() ?: return null
        if (fp.length != 64 || fp.any { it !in "0123456789abcdef" }) return null
        // A missing nickname parameter yields an empty nickname, not a failure.
        return fp to (params["n"] ?: "").take(MAX_NAME)
    }

    /** Contact stored for this session fingerprint, if any. */
    fun contactFor(sessionFingerprint: String?, all: Map<String, Contact>): Contact? =
        sessionFingerprint?.lowercase()?.let { all[it] }

    /**
     * A peer in [verified] renders as that contact. A nickname whose skeleton matches a
     * saved contact under a different fingerprint is an impostor; everything else is plain.
     */
    fun labelFor(
        peerID: String,
        nickname: String,
        verified: Map<String, Contact>,
        all: Map<String, Contact>,
        announceFingerprint: String?,
    ): Label {
        verified[peerID]?.let { return Label.Verified(it) }
        // a blank skeleton never matches a contact
        val skel = MeshNames.skeleton(nickname).ifEmpty { return Label.Plain }
        // A peer with no announced fingerprint never equals a contact's fingerprint, so a matching
        // nickname from it renders as Impostor.
        val peerFp = announceFingerprint?.lowercase()
        // Only the first contact with this skeleton is compared; a matching peer under that
        // contact's fingerprint renders Plain here because it is not in [verified].
        all.values.firstOrNull { MeshNames.skeleton(it.name) == skel }
            ?.let { return if (it.fingerprint != peerFp) Label.Impostor(it) else Label.Plain }
        return Label.Plain
    }

    /** Pay-request gate: accept only with a verified contact, otherwise hide. */
    fun payReqDecision(contact: Contact?): Decision =
        if (contact != null) Decision.Accept(contact) else Decision.Hide

    fun onlyVerified(peers: List<String>, isVerified: (String) -> Boolean): List<String> =
        peers.filter(isVerified)

    fun encode(all: Map<String, Contact>): String = json.encodeToString(mapSer, all.mapValues {
        Stored(it.value.name, it.value.verifiedAt, it.value.method, it.value.chatLink)
    })

    fun decode(s: String): Map<String, Contact> = json.decodeFromString(mapSer, s)
        .map { (fp, st) -> fp to Contact(fp, st.n.take(MAX_NAME), st.t, st.m, st.l?.take(MAX_LINK)) }.toMap()

    /** A peer is verified iff its session fingerprint has a stored contact. */
    fun isVerifiedPeer(peerID: String): Boolean = contactForPeer(peerID) != null

    fun contactForPeer(peerID: String): Contact? = contactFor(Mesh.sessionFingerprintOf(peerID), _contacts.value)

    /** Stores a confirmed contact under its lowercase fingerprint. */
    fun save(fingerprint: String, name: String, method: String) {
        val fp = fingerprint.lowercase()
        // Anything other than 64 characters is dropped silently, with nothing stored or persisted.
        if (fp.length != 64) return
        val trimmed = name.trim().take(MAX_NAME)
        // A blank name falls back to the first 8 fingerprint characters.
        val label = trimmed.ifEmpty { fp.take(8) } // never store an empty alias
        val contact = Contact(fp, label, System.currentTimeMillis(), method)
        _contacts.update { it + (fp to contact) }
        persist()
    }

    /**
     * Stores a contact's chat link (trimmed, clamped; blank clears it). No-op for an
     * unknown fingerprint or an unchanged link.
     */
    fun setChatLink(fingerprint: String, link: String?) {
        val fp = fingerprint.lowercase()
        val current = _contacts.value[fp] ?: return
        // A blank or whitespace-only link becomes null, which clears the stored link.
        val stored = link?.trim()?.take(MAX_LINK)?.ifEmpty { null }
        if (current.chatLink == stored) return
        _contacts.update { it + (fp to current.copy(chatLink = stored)) }
        // patch the live verified set in place
        _verifiedPeers.update { m -> m.mapValues { (_, c) ->
            if (c.fingerprint == fp) c.copy(chatLink = stored) else c } }
        persist()
    }

    fun remove(fingerprint: String) {
        _contacts.update { it - fingerprint.lowercase() }
        // the connected set drops its entries for this fingerprint too
        _verifiedPeers.update { it.filterValues { c -> c.fingerprint != fingerprint.lowercase() } }
        persist()
    }

    private fun persist() {
        file?.write(encode(_contacts.value).toByteArray(Charsets.UTF_8))
    }

    /** Recomputes the connected peer → contact map from the live peer list. */
    fun refresh() {
        val all = _contacts.value
        if (all.isEmpty()) {
            // Skips the write when already empty so collectors see no redundant emission.
            if (_verifiedPeers.value.isNotEmpty()) _verifiedPeers.value = emptyMap()
            return
        }
        val next = HashMap<String, Contact>()
        for (p in Mesh.peers.value) {
            contactFor(Mesh.sessionFingerprintOf(p.peerID), all)?.let { next[p.peerID] = it }
        }
        // Emits only when the mapping actually changed.
        if (next != _verifiedPeers.value) _verifiedPeers.value = next
    }

    /** Destroy at-rest contacts (panic). Returns the number of files and keys left behind. */
    fun wipe(ctx: Context): Int {
        _contacts.value = emptyMap()
        _verifiedPeers.value = emptyMap()
        // A failing SealedFile wipe is swallowed so the file deletions and alias removal below
        // still run.
        runCatching { (file ?: SealedFile(ctx, FILE, ALIAS)).wipe() }
        // The .tmp file is counted as well, so the result ranges from 0 to 3 leftovers including
        // the key alias.
        var failures = listOf(FILE, "$FILE.tmp").count { name ->
            !MeshWipe.destroyFile(File(ctx.applicationContext.noBackupFilesDir, name))
        }
        if (!MeshKeys.deleteAlias(ALIAS)) failures++
        return failures
    }
}
