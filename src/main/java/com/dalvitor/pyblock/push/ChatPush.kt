package com.dalvitor.pyblock.push

import com.dalvitor.pyblock.data.chat.StickerID
import com.dalvitor.pyblock.data.chat.VoiceNote
import com.dalvitor.pyblock.data.crypto.Nip44
import com.dalvitor.pyblock.data.nostr.ChatControl
import com.dalvitor.pyblock.data.nostr.DmFs
import com.dalvitor.pyblock.data.nostr.Ephemeral
import com.dalvitor.pyblock.data.nostr.GiftWrap
import com.dalvitor.pyblock.data.nostr.NameRules
import com.dalvitor.pyblock.data.nostr.Nostr
import com.dalvitor.pyblock.data.nostr.NostrEvent
import com.dalvitor.pyblock.data.util.PaymentUri

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Push payload → chat-app decision helper.
 */
object ChatPush {

    const val KIND_DM = "nostr_dm"
    const val KIND_MENTION = "nostr_mention"

    /** Notification body length cap. */
    const val BODY_MAX = 180
    /** Sender name length cap. */
    const val NAME_MAX = 40

    /** One decision. [Drop] = notify nothing. */
    sealed class Outcome {
        object Drop : Outcome()
        /** Neutral message-received push when the event can't be rendered.
         *  [dm] = a direct message rather than a mention. */
        data class Generic(val text: String, val dm: Boolean) : Outcome()
        /** A real incoming event, already decrypted + names resolved.
         *  [at] = event time for the notification; [expiresAt] = the
         *  disappearing-message deadline, if any. */
        data class Show(
            val id: String,
            val peer: String,
            val title: String,
            val body: String,
            val mention: Boolean,
            val at: Long,
            val expiresAt: Long? = null,
        ) : Outcome()
    }

    /** Everything beyond the payload bytes. */
    class Env(
        /** This account's own pubkey — self-echo, @p addressing, sender==me checks. */
        val me: String,
        val secret: ByteArray?,
        val blocked: Set<String>,
        val nameOf: (String) -> String?,
        val nowSec: Long,
        val labels: Labels,
        val dmOn: Boolean = true,
        val mentionOn: Boolean = true,
        val showText: Boolean = false,
        /** Opens a ratchet rumor to its text; null = ratchet messages only get
         *  the generic DM notification. */
        val ratchetOpen: ((GiftWrap.Rumor) -> String?)? = null,
        /** Identity resolution: pubkey → identity pk (itself by default). */
        val identityOf: (String) -> String = { it },
    )

    /** Localized body strings, chosen by the caller. */
    data class Labels(
        val photo: String,
        val encPhoto: String,
        val payment: String,
        val newDm: String,
        val generic: String,
        val sticker: String = "Sticker",
        val voice: String = "Voice note",
        val timer: String = "Disappearing messages",
    )

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Decide for one incoming push payload; null = not a chat push. */
    fun render(payload: String, env: Env): Outcome? {
        // Lenient parsing with unknown keys ignored, so extra payload fields never make a push
        // unreadable.
        val obj = runCatching { json.parseToJsonElement(payload).jsonObject }.getOrNull()
            ?: return null
        // A key may sit at the top level or inside a nested "pyblock" object. The top level wins
        // when both exist.
        val pyblock = runCatching { obj["pyblock"]?.jsonObject }.getOrNull()
        // A non-primitive value throws in jsonPrimitive. runCatching turns that into a missing
        // field.
        fun field(key: String) =
            runCatching { (obj[key] ?: pyblock?.get(key))?.jsonPrimitive?.content }.getOrNull()
        // true means a mention and false means a DM. Any other or missing kind means this is not a
        // chat push.
        val kind = when (field("kind")) {
            KIND_DM -> false
            KIND_MENTION -> true
            else -> return null
        }
        // Disabled kinds are dropped before the event is parsed or verified.
        if (!kind && !env.dmOn) return Outcome.Drop
        if (kind && !env.mentionOn) return Outcome.Drop

        val evJson = runCatching { (obj["ev"] ?: pyblock?.get("ev"))?.jsonObject }.getOrNull()
        // Without an embedded event there is nothing to verify or decrypt, so only a neutral
        // notice is shown.
        if (evJson == null) return generic(kind, env)
        // An event that is present but unparsable is dropped rather than shown as generic.
        val ev = GiftWrap.parseEvent(evJson.toString()) ?: return Outcome.Drop
        // id consistency when both are present: a mismatched envelope id
        // drops the push; the event itself is signature-checked later.
        val envId = field("id")
        // A missing or empty envelope id skips this check. Ids are compared case-insensitively.
        if (!envId.isNullOrEmpty() && !envId.equals(ev.id, ignoreCase = true)) {
            return Outcome.Drop
        }
        return renderEvent(ev, kind, env)
    }

    /** Neutral notification: the generic label for mentions, the new-DM label for DMs. */
    private fun generic(mention: Boolean, env: Env): Outcome.Generic {
        val text = if (mention) env.labels.generic else env.labels.newDm
        return Outcome.Generic(text, !mention)
    }

    /** Decide for one real signed event. */
    fun renderEvent(ev: NostrEvent, mention: Boolean, env: Env): Outcome {
        // The settings are checked again because renderEvent is public and can be called without
        // render.
        if (!mention && !env.dmOn) return Outcome.Drop
        if (mention && !env.mentionOn) return Outcome.Drop
        if (!Nostr.verify(ev)) return Outcome.Drop
        // Allows up to 900 s of clock skew. With nowSec = 1000, created_at up to 1900 passes.
        if (ev.created_at > env.nowSec + 900) return Outcome.Drop
        if (ev.pubkey == env.me) return Outcome.Drop
        // Events tagged t=ack or t=self never notify.
        if (hasTag(ev, "t", "ack") || hasTag(ev, "t", "self")) return Outcome.Drop
        return if (mention) mentionOf(ev, env) else dmOf(ev, env)
    }

    /** Decrypts a kind-4 DM or a kind-1059 gift wrap addressed to us and
     *  turns it into a notification. */
    private fun dmOf(ev: NostrEvent, env: Env): Outcome {
        // Without a secret nothing can be decrypted, so only the generic DM notice is shown.
        val sec = env.secret ?: return generic(false, env)
        if (!hasTag(ev, "p", env.me)) return Outcome.Drop
        return when (ev.kind) {
            4 -> {
                val key = Nip44.deriveConversationKey(sec, ev.pubkey) ?: return Outcome.Drop
                val text = Nip44.decrypt(ev.content, key) ?: return Outcome.Drop
                Quad(ev.pubkey, text, ev.id, ev.created_at, Ephemeral.expirationOf(ev.tags))
            }
            1059 -> {
                val rumor = GiftWrap.unwrap(ev, sec) ?: return Outcome.Drop
                // The rumor carries its own timestamp, separate from the wrapper's, and gets the
                // same 900 s bound.
                if (rumor.createdAt > env.nowSec + 900) return Outcome.Drop
                if (Ephemeral.expired(Ephemeral.expirationOf(rumor.tags), env.nowSec)) return Outcome.Drop
                val text = if (DmFs.isRatchet(rumor.tags)) {
                    // Own echoes and blocked identities are dropped before the opener runs.
                    if (rumor.pubkey == env.me || env.identityOf(rumor.pubkey) in env.blocked) {
                        return Outcome.Drop
                    }
                    val open = env.ratchetOpen ?: return generic(false, env)
                    // If the opener cannot read the rumor, the generic DM notice is shown instead
                    // of dropping.
                    open(rumor) ?: return generic(false, env)
                } else {
                    rumor.content
                }
                Quad(rumor.pubkey, text, rumor.id, rumor.createdAt, Ephemeral.expirationOf(rumor.tags))
            }
            else -> return Outcome.Drop
        }.let { q ->
            if (q.sender == env.me || q.sender.length != 64) return Outcome.Drop
            // The resolved identity serves as both the block key and the notification peer.
            val identity = env.identityOf(q.sender)
            if (identity in env.blocked) return Outcome.Drop
            // Disappearing content is silence once the clock is up.
            if (Ephemeral.expired(q.exp, env.nowSec)) return Outcome.Drop
            // Content that bodyFor rejects, such as control messages, becomes a Drop.
            show(q.id, identity, q.text, q.at, q.exp, env) ?: Outcome.Drop
        }
    }

    /** DM notification for already decrypted text; null = the content is not
     *  notified. */
    fun show(id: String, peer: String, text: String, at: Long, expiresAt: Long?, env: Env): Outcome.Show? {
        val body = bodyFor(text, env.labels) ?: return null
        // bodyFor is still evaluated when text is hidden, so control content stays silent either
        // way.
        return Outcome.Show(id, peer, title(peer, env), if (env.showText) body else env.labels.newDm,
            mention = false, at = at, expiresAt = expiresAt)
    }

    private data class Quad(
        val sender: String, val text: String, val id: String, val at: Long, val exp: Long?,
    )

    /** Channel mention: a kind-42 message that tags us and one of the known
     *  channels. */
    private fun mentionOf(ev: NostrEvent, env: Env): Outcome {
        if (ev.kind != 42 || !hasTag(ev, "p", env.me) || ev.pubkey in env.blocked || env.identityOf(ev.pubkey) in env.blocked) {
            return Outcome.Drop
        }
        /**
         * The e tag must name one of the two known channels.
         */
        if (!hasTag(ev, "e", Nostr.channelId) && !hasTag(ev, "e", Nostr.whaleChannelId)) {
            return Outcome.Drop
        }
        val body = bodyFor(ev.content, env.labels) ?: return Outcome.Drop
        return Outcome.Show(ev.id, ev.pubkey, title(ev.pubkey, env),
            if (env.showText) body else env.labels.generic, mention = true, at = ev.created_at)
    }

    /**
     * Tags with fewer than two entries are skipped. Only the first value is compared.
     */
    private fun hasTag(ev: NostrEvent, k: String, v: String) =
        ev.tags.any { it.size >= 2 && it[0] == k && it[1] == v }

    /** Content → notification body, or null = drop entirely. Shared by the DM
     *  and mention paths. Content starting with U+2060 skips the marker
     *  classification and is shown as text. */
    fun bodyFor(raw: String, l: Labels): String? {
        // The U+2060 prefix is stripped before trimming, so a message of just the marker and
        // spaces is empty.
        val stripped = raw.startsWith("\u2060")
        val body = raw.removePrefix("\u2060").trim()
        if (body.isEmpty()) return null
        if (!stripped) {
            when {
                // Marker checks come before the prefix catch-all below, so recognised markers get
                // their own label.
                ChatControl.isControl(body) -> return null
                StickerID.isSticker(body) -> return l.sticker
                VoiceNote.isMarker(body) -> return l.voice
                Ephemeral.parse(body) != null -> return l.timer
            }
            when {
                body.startsWith("pyblock:img?") -> return l.photo          // plain photo
                body.startsWith("pyblock:eimg?") -> return l.encPhoto      // encrypted photo
                body.startsWith("pyblock:paid?") -> return l.payment
                // A parseable payment URI gets the payment label. Other bitcoin: text falls
                // through to the new-DM label.
                PaymentUri.parse(body) != null -> return l.payment
                // any other marker or address never shows raw
                body.startsWith("pyblock:") || body.startsWith("bitcoin:") ||
                    body.startsWith("blake2b:") -> return l.newDm
            }
        }
        // Plain text is capped at BODY_MAX, which is 180.
        return PushSafety.clean(body, BODY_MAX)
    }

    /** Display name from [Env.nameOf], sanitized and capped, else a
     *  shortened npub. */
    fun title(pubkey: String, env: Env): String {
        // Exceptions from nameOf and empty sanitized names both fall back to the npub.
        val cached = PushSafety.clean(
            NameRules.sanitize(runCatching { env.nameOf(pubkey) }.getOrNull()).takeIf { it.isNotEmpty() },
            NAME_MAX,
        )
        if (cached != null) return cached
        return shortNpub(pubkey)
    }

    /** First 10 and last 4 characters of the npub; a short npub whole, or the
     *  first 8 hex characters when encoding fails. */
    fun shortNpub(pubkey: String): String {
        // An encoding failure yields an empty string, which selects the 8-hex fallback.
        val npub = runCatching { Nostr.npub(pubkey) }.getOrDefault("")
        return when {
            // A 63-character npub becomes 15 characters: 10, an ellipsis, then 4.
            npub.length > 16 -> "${npub.take(10)}…${npub.takeLast(4)}"
            npub.isNotEmpty() -> npub
            else -> pubkey.take(8)
        }
    }
}
