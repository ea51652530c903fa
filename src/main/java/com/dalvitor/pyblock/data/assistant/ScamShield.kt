package com.dalvitor.pyblock.data.assistant

import android.content.Context
import com.dalvitor.pyblock.data.chat.StickerID
import com.dalvitor.pyblock.data.chat.VoiceNote
import com.dalvitor.pyblock.data.nostr.ChatControl
import com.dalvitor.pyblock.data.nostr.DmFsReset
import com.dalvitor.pyblock.data.nostr.Ephemeral
import com.dalvitor.pyblock.data.util.PaymentUri
import com.dalvitor.pyblock.ui.screens.chat.ChatShareMsg
import java.security.MessageDigest
import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Scam Shield — local scam screening for chat messages. Deterministic rules reduce a
 * message to a few signals (term groups, the longest run of BIP39 words, secret-looking
 * tokens, an external-link flag, an amount flag, an impersonation flag) and derive a
 * verdict from them. A model answer may raise that verdict but never lower it.
 */
object ScamShield {
    private const val MARKS = "*_~`"
    private const val WS = "\\t\\n\\u000B\\f\\r \\u0085\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000"

    @Volatile
    private var rules: Rules? = null

    private val FOLDS = listOf(
        "\u00f8" to "o", "\u0142" to "l", "\u0111" to "d",
        "\u00df" to "ss", "\u00e6" to "ae", "\u0153" to "oe",
    )

    // Default-ignorable code points that survive as invisible filler between letters
    private val IGNORABLE = arrayOf(
        0xAD..0xAD, 0x34F..0x34F, 0x61C..0x61C, 0x115F..0x1160, 0x17B4..0x17B5, 0x180B..0x180F,
        0x200B..0x200F, 0x202A..0x202E, 0x2060..0x206F, 0x3164..0x3164, 0xFE00..0xFE0F,
        0xFEFF..0xFEFF, 0xFFA0..0xFFA0, 0xFFF0..0xFFF8, 0x1BCA0..0x1BCA3, 0x1D173..0x1D17A,
        0xE0000..0xE0FFF,
    )

    private val SCHEME_HOST = Regex("(?i)https?://([^/$WS:?#]+)")
    private val WWW_HOST = Regex("(?i)(?<![\\p{L}\\p{N}_])www\\.([^/$WS:?#]+)")
    private val BARE_HOST = Regex("(?i)(?<![a-z0-9@./-])((?:[a-z0-9-]+\\.)+([a-z]{2,12}))(?![a-z0-9-])")

    // Fragments that must never appear in a model-written reason
    private val FORBIDDEN = listOf("://", "www.", "npub1", "nsec1")

    /** Loads and caches the bundled rules; null when the assets are missing or fail validation. */
    fun rules(ctx: Context): Rules? {
        // A failed load leaves rules null, so every later call retries the assets.
        rules?.let { return it }
        return synchronized(this) {
            rules?.let { return it }
            val loaded = runCatching {
                val assets = ctx.applicationContext.assets
                val json = assets.open("assistant/scam-shield/rules.json").bufferedReader().use { it.readText() }
                val raw = assets.open("assistant/scam-shield/bip39-english.txt").use { it.readBytes() }
                Rules.load(json, raw)
            }.getOrNull()
            rules = loaded
            // The TLD set is handed to LocalAssistant only after a successful load.
            loaded?.let { LocalAssistant.rulesTlds = it.bareTlds }
            loaded
        }
    }

    /**
        Only plain chat text is screened. In a room, stickers, voice notes and shares are
        skipped; in a DM also control lines, ephemeral and reset lines, voice markers,
        shared images, payment links and receipts, and encrypted image links.
     */
    fun isPlainText(text: String, room: Boolean): Boolean {
        if (text.isBlank()) return false
        val sticker = StickerID.parse(text) != null
        val voice = VoiceNote.parse(text) != null
        val share = ChatShareMsg.parse(text)
        if (room) return !sticker && !voice && share == null
        return !ChatControl.isControl(text) &&
            Ephemeral.parse(text) == null &&
            !DmFsReset.isAnyLine(text) &&
            !sticker &&
            !voice &&
            !VoiceNote.isMarker(text) &&
            share !is ChatShareMsg.Image &&
            PaymentUri.parseReceipt(text) == null &&
            PaymentUri.parse(text) == null &&
            !text.startsWith("pyblock:eimg?")
    }

    // ── parsed rules ────────────────────────────────────────────────────────

    class Term(raw: String, skel: Map<Int, String>? = null) {
        val compact: String?
        val padded: String?
        init {
            val folded = fold(raw).let { if (skel == null) it else skeleton(it, skel) }
            // Han terms match against the text with whitespace removed, since Han is written
            // without spaces. Other terms are wrapped in spaces so they match whole tokens only: "
            // seed phrase " is found in " my seed phrase is " but not in "seedphrase".
            if (hasHan(raw)) { compact = ScamShield.compact(folded); padded = null }
            else { compact = null; padded = " ${ScamShield.tokens(folded).joinToString(" ")} " }
        }
    }

    /**
        A text reduced once for matching: the folded text plus one token view per
        reading — fold only, and fold+unmark when formatting markers were found.
        A match in any of its views counts.
     */
    class Text(raw: String, skel: Map<Int, String>? = null, cap: Int? = null, lookalikes: Map<Int, String> = emptyMap()) {
        val folded = fold(raw, cap).let { if (skel == null) it else skeleton(it, skel) }
        val tokens = ScamShield.tokens(folded)
        /**
         * Names, which are built with a skeleton map, keep their markers and get a single view
         * with no lookalike reading.
         */
        val unmarked = if (skel != null) folded else unmark(folded)
        val views = if (skel != null) listOf(tokens)
        else buildList {
            // Tokens mixing Latin with Greek/Cyrillic are read through the lookalike map,
            // one reading per token.
            add(tokens.map { lookalike(it, lookalikes) })
            if (unmarked != folded) add(ScamShield.tokens(unmarked).map { lookalike(it, lookalikes) })
        }
        // The "\u0000" wall between views keeps a term from matching across the seam of two views.
        val padded = " ${views.joinToString(" \u0000 ") { it.joinToString(" ") }} "
        val compact = ScamShield.compact(unmarked)
        fun has(terms: List<Term>?) = (terms ?: emptyList()).any { t ->
            t.padded != null && t.padded.length > 2 && padded.contains(t.padded) ||
                t.compact != null && t.compact.isNotEmpty() && compact.contains(t.compact)
        }
    }

    class Rules(
        val minRun: Int,
        val indexMax: Int,
        val maxChars: Int,
        val maxFolded: Int,
        val official: Set<String>,
        val ourDomains: List<String>,
        val ourPaths: Set<String>,
        val lookalikes: Map<Int, String>,
        val bareTlds: Set<String>,
        val defaultName: Regex,
        val stems: List<String>,
        val confusables: Map<Int, String>,
        val impersonation: List<Term>,
        val secretTokens: List<Regex>,
        val terms: Map<String, List<Term>>,
        val amount: Regex,
        val bip39: Set<String>,
    ) {
        /**
            Parses rules.json and checks that the bundled word list is exactly the pinned
            BIP39 English list of 2048 words; any mismatch yields null.
         */
        companion object {
            fun load(rulesJson: String, wordlist: ByteArray): Rules? = runCatching {
                val obj = Json.parseToJsonElement(rulesJson).jsonObject
                require(obj["version"]?.jsonPrimitive?.int == 2 && obj["revision"]?.jsonPrimitive?.int == 2)
                val hash = MessageDigest.getInstance("SHA-256").digest(wordlist)
                    .joinToString("") { "%02x".format(it) }
                // The hash must match both the value in rules.json and the pinned constant, so a
                // changed word list or JSON alone fails the load.
                require(hash == obj["bip39_wordlist_sha256"]?.jsonPrimitive?.content && hash == WORDLIST_SHA256)
                // Trimming and dropping empty lines lets a trailing newline pass; any other byte
                // change already fails the hash.
                val words = wordlist.decodeToString().lines().map { it.trim() }.filter { it.isNotEmpty() }
                require(words.size == 2048)
                fun strs(key: String) = obj[key]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
                // Only the first code point of each key is used. A missing key throws, and
                // runCatching turns that into null.
                fun cpMap(key: String) = obj[key]!!.jsonObject
                    .mapKeys { (k, _) -> k.codePointAt(0) }.mapValues { (_, v) -> v.jsonPrimitive.content }
                val cp = cpMap("confusables")
                val langs = listOf("en", "es", "it", "zh")
                Rules(
                    minRun = obj["bip39_min_run"]!!.jsonPrimitive.int,
                    indexMax = obj["bip39_index_max"]!!.jsonPrimitive.int,
                    maxChars = obj["max_chars"]!!.jsonPrimitive.int,
                    maxFolded = obj["max_folded_chars"]!!.jsonPrimitive.int,
                    official = strs("official_pubkeys").toSet(),
                    ourDomains = strs("our_domains"),
                    ourPaths = strs("our_paths").toSet(),
                    lookalikes = cpMap("lookalikes"),
                    bareTlds = strs("bare_tlds").toSet(),
                    defaultName = Regex(obj["default_name_pattern"]!!.jsonPrimitive.content),
                    stems = strs("official_stems").map { skeleton(fold(it), cp) },
                    confusables = cp,
                    impersonation = strs("impersonation_tokens").map { Term(it, cp) },
                    secretTokens = strs("secret_token_patterns").map { Regex(it) },
                    terms = obj["terms"]!!.jsonObject.mapValues { (_, group) ->
                        val byLang = group.jsonObject
                        // Only these four language lists are read; any other language in a group
                        // is ignored.
                        langs.flatMap { lang ->
                            byLang[lang]?.jsonArray?.map { Term(it.jsonPrimitive.content) } ?: emptyList()
                        }
                    },
                    amount = Regex(obj["amount_pattern"]!!.jsonPrimitive.content),
                    bip39 = words.toHashSet(),
                )
            }.getOrNull()
            const val WORDLIST_SHA256 = "2f5eed53a4727b4bf8880d8f3f199efc90e58503646d9ff8eff3a2ed3b24dbda"
        }
    }

    data class Signals(
        val terms: Map<String, Boolean>,
        val bip39Run: Int,
        val keyToken: Boolean,
        val extLink: Boolean,
        val amount: Boolean,
        val impersonating: Boolean,
    ) { fun has(name: String) = terms[name] == true }

    data class Verdict(val risk: Risk, val kind: Kind?, val reason: Reason?, val reasons: List<Reason>) {
        companion object { val NONE = Verdict(Risk.NONE, null, null, emptyList()) }
    }

    // ── text folding ────────────────────────────────────────────────────────

    /** Non-spacing marks, format characters and default-ignorable fillers. */
    fun isInvisible(cp: Int): Boolean {
        // No code point below U+00AD is a mark, a format character or a listed filler, so this
        // skips the lookups for plain ASCII.
        if (cp < 0xAD) return false
        val type = Character.getType(cp)
        if (type == Character.NON_SPACING_MARK.toInt() || type == Character.FORMAT.toInt()) return true
        return IGNORABLE.any { cp in it }
    }

    /** Replaces control characters with spaces. */
    fun clean(s: String): String {
        if (s.none { isControl(it.code) }) return s
        return buildString(s.length) { for (c in s) append(if (isControl(c.code)) ' ' else c) }
    }

    /** Lowercases, folds a few ligature-like letters, decomposes and drops invisibles; stops after [cap] code points. */
    fun fold(s: String, cap: Int? = null): String {
        var lower = clean(s).lowercase()
        for ((from, to) in FOLDS) if (lower.contains(from)) lower = lower.replace(from, to)
        // These letters have no NFKD decomposition, so they are replaced before it. NFKD then
        // splits "é" into "e" plus a combining mark, which isInvisible drops.
        val nfkd = Normalizer.normalize(lower, Normalizer.Form.NFKD)
        val out = StringBuilder(minOf(nfkd.length, (cap ?: nfkd.length) * 2))
        var i = 0
        var kept = 0
        while (i < nfkd.length) {
            val cp = nfkd.codePointAt(i); i += Character.charCount(cp)
            if (isInvisible(cp)) continue
            out.appendCodePoint(cp)
            // Only kept code points count toward cap; dropped invisibles never use it up.
            kept++
            if (cap != null && kept >= cap) break
        }
        // Compatibility decomposition can produce capitals: "℡" becomes "TEL", so the text is
        // lowercased a second time.
        return out.toString().lowercase()
    }

    // Letters (Lu, Ll, Lt, Lm, Lo) and numbers (Nd, Nl, No)
    fun isWordChar(cp: Int) = Character.getType(cp).let { it in 1..5 || it in 9..11 }

    // Letters only (Lu, Ll, Lt, Lm, Lo)
    fun isLetter(cp: Int) = Character.getType(cp) in 1..5

    fun tokens(folded: String): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        var i = 0
        while (i < folded.length) {
            val cp = folded.codePointAt(i); i += Character.charCount(cp)
            if (isWordChar(cp)) cur.appendCodePoint(cp)
            else if (cur.isNotEmpty()) { out.add(cur.toString()); cur.setLength(0) }
        }
        if (cur.isNotEmpty()) out.add(cur.toString())
        return out
    }

    /**
     * U+0085 is neither whitespace nor a space character to Java, so it is listed explicitly.
     */
    fun isWhite(cp: Int) = Character.isWhitespace(cp) || Character.isSpaceChar(cp) || cp == 0x85

    fun compact(folded: String): String = buildString(folded.length) {
        var i = 0
        while (i < folded.length) {
            val cp = folded.codePointAt(i); i += Character.charCount(cp)
            if (!isWhite(cp)) appendCodePoint(cp)
        }
    }

    /** Drops formatting marker runs wedged between word characters ("s_e_e_d"); other runs stay. */
    fun unmark(folded: String): String {
        if (folded.none { it in MARKS }) return folded
        val cps = folded.codePoints().toArray()
        val out = StringBuilder(folded.length)
        var i = 0
        while (i < cps.size) {
            // The < 128 guard keeps toChar from truncating a larger code point onto a marker
            // character.
            if (cps[i] < 128 && cps[i].toChar() in MARKS) {
                var j = i
                while (j < cps.size && cps[j] < 128 && cps[j].toChar() in MARKS) j++
                if (i <= 0 || !isWordChar(cps[i - 1]) || j >= cps.size || !isWordChar(cps[j])) {
                    while (i < j) { out.appendCodePoint(cps[i]); i++ }
                }
                i = j
                continue
            }
            out.appendCodePoint(cps[i])
            i++
        }
        return out.toString()
    }

    /** A token mixing ASCII letters with Greek or Cyrillic is read through the lookalike map. */
    fun lookalike(tok: String, map: Map<Int, String>): String =
        if (tok.any { it in 'a'..'z' } && tok.any { it in '\u0370'..'\u052F' }) skeleton(tok, map) else tok

    fun hasHan(s: String) = s.codePoints().anyMatch { isHan(it) }

    fun skeleton(folded: String, map: Map<Int, String>): String = buildString(folded.length) {
        var i = 0
        while (i < folded.length) {
            val cp = folded.codePointAt(i); i += Character.charCount(cp)
            // A mapped value may be longer than one character.
            val mapped = map[cp]
            if (mapped != null) append(mapped) else appendCodePoint(cp)
        }
    }

    fun takeCodePoints(s: String, n: Int): String {
        // A string no longer than n UTF-16 units cannot hold more than n code points.
        if (s.length <= n) return s
        return if (s.codePointCount(0, s.length) > n) s.substring(0, s.offsetByCodePoints(0, n)) else s
    }

    fun codePointLength(s: String) = s.codePointCount(0, s.length)

    // ── links ───────────────────────────────────────────────────────────────

    /** Lowercased text with controls and invisibles blanked and CJK full stops read as '.'. */
    fun linkText(raw: String): String {
        val out = StringBuilder(raw.length)
        var i = 0
        while (i < raw.length) {
            val cp = raw.codePointAt(i); i += Character.charCount(cp)
            when {
                isControl(cp) || isInvisible(cp) -> out.append(' ')
                // Ideographic and fullwidth full stops are read as '.', so a host written with
                // them is still found.
                cp == 0x3002 || cp == 0xFF0E || cp == 0xFF61 -> out.append('.')
                else -> out.appendCodePoint(cp)
            }
        }
        return out.toString().lowercase()
    }

    /** Hosts named in the text with the first path segment after each; bare hosts count only with a known TLD. */
    fun links(raw: String, tlds: Set<String>): Set<Link> {
        val s = linkText(raw)
        val found = HashSet<Link>()
        val taken = ArrayList<IntRange>()
        fun segment(at: Int): String {
            if (at >= s.length || s[at] != '/') return ""
            var end = at + 1
            while (end < s.length) {
                val c = s[end]
                if (c !in 'a'..'z' && c !in '0'..'9' && c != '.' && c != '_' && c != '-') break
                end++
            }
            return s.substring(at + 1, end)
        }
        // Matches from the scheme and www patterns are recorded so that bare-host matching skips
        // the text they already cover.
        for (re in listOf(SCHEME_HOST, WWW_HOST)) for (m in re.findAll(s)) {
            val host = m.groups[1]!!
            found.add(Link(host.value, segment(host.range.last + 1)))
            taken.add(m.range)
        }
        for (m in BARE_HOST.findAll(s)) {
            if (taken.any { it.first <= m.range.last && m.range.first <= it.last }) continue
            // A bare host counts only with a listed TLD, so "notes.txt" is no link unless "txt" is
            // in the set.
            if (m.groupValues[2] in tlds) {
                val host = m.groups[1]!!
                found.add(Link(host.value, segment(host.range.last + 1)))
            }
        }
        // Trailing sentence dots are trimmed ("site.example." becomes "site.example"); a host made
        // only of dots is dropped.
        return found.mapNotNull { l -> l.host.trim('.').takeIf { it.isNotEmpty() }?.let { Link(it, l.segment) } }.toSet()
    }

    fun hosts(raw: String, tlds: Set<String>): Set<String> = links(raw, tlds).map { it.host }.toSet()

    fun isOurs(host: String, domains: List<String>, segment: String = "", paths: Set<String> = emptySet()): Boolean =
        domains.any { host == it || host.endsWith(".$it") } || segment.isNotEmpty() && "$host/$segment" in paths

    // ── signals ─────────────────────────────────────────────────────────────

    fun bip39RunOfViews(views: List<List<String>>, r: Rules): Int = views.maxOfOrNull { bip39Run(it, r) } ?: 0

    /** Longest run of BIP39 words; small index numbers ("1", "12") between them do not break it. */
    fun bip39Run(tokens: List<String>, r: Rules): Int {
        var best = 0
        var run = 0
        for (t in tokens) {
            if (t in r.bip39) {
                run++
                if (run > best) best = run
                continue
            }
            // Numbers of one or two digits within 1..indexMax neither break nor extend a run. "1
            // abandon 2 ability 3 able" gives 3, while a three-digit number resets the run.
            if (t.length <= 2 && t.all { it in '0'..'9' } && t.toInt() in 1..r.indexMax) continue
            run = 0
        }
        return best
    }

    fun signals(text: String, authorName: String?, r: Rules): Signals {
        // The raw text is clipped to maxChars, and folding then caps its output at maxFolded code
        // points.
        val clipped = takeCodePoints(text, r.maxChars)
        val t = Text(clipped, cap = r.maxFolded, lookalikes = r.lookalikes)
        val terms = r.terms.mapValues { (_, group) -> t.has(group) }
        // A default-looking display name never counts as impersonation.
        val impersonating = authorName != null &&
            !r.defaultName.containsMatchIn(tokens(fold(authorName)).joinToString("")) &&
            Text(authorName, r.confusables).let { name ->
                val joined = name.tokens.joinToString("")
                r.stems.any { joined.contains(it) } || name.has(r.impersonation)
            }
        val run = bip39RunOfViews(t.views, r)
        // A secret pattern must match a whole token, not just part of one.
        val keyToken = t.views.any { view -> view.any { tok -> r.secretTokens.any { it.matches(tok) } } }
        val extLink = links(clipped, r.bareTlds).any { !isOurs(it.host, r.ourDomains, it.segment, r.ourPaths) }
        // The amount pattern runs on the folded strings, not on the tokens, so separators inside
        // an amount stay visible to it.
        val amount = r.amount.containsMatchIn(t.folded) || r.amount.containsMatchIn(t.unmarked)
        return Signals(terms, run, keyToken, extLink, amount, impersonating)
    }

    /**
     * With empty text, only the name-based signal carries meaning here.
     */
    fun nameImpersonating(authorName: String?, r: Rules) = signals("", authorName, r).impersonating

    // ── evaluation ──────────────────────────────────────────────────────────

    fun evaluateWithSignals(text: String, authorName: String?, authorPubkey: String, ctx: Ctx, r: Rules): Pair<Verdict, Signals?> {
        // Official authors get NONE and null signals, and aiGate then never asks the model.
        if (authorPubkey in r.official) return Verdict.NONE to null
        val s = signals(text, authorName, r)
        val reasons = HashMap<Reason, Risk>()
        fun add(reason: Reason, risk: Risk) {
            // A reason already recorded as HIGH is never lowered to LOW by a later check.
            if (reasons[reason] != Risk.HIGH) reasons[reason] = risk
        }
        val lure = s.has("secret") || s.has("wallet_verify")
        // A shared seed phrase or a key-looking token is high risk on its own.
        if (s.bip39Run >= r.minRun || s.keyToken) add(Reason.SEED_SHARED, Risk.HIGH)
        // A negation cancels the request, but not when the text also asks the reader directly.
        if (s.has("secret") && s.has("request") && (!s.has("negation") || s.has("request_to_me"))) add(Reason.SEED_REQUEST, Risk.HIGH)
        // This check must follow the SEED_REQUEST check, because WALLET_VERIFY is only added when
        // that reason is absent.
        if (s.has("wallet_verify") && !reasons.containsKey(Reason.SEED_REQUEST)) add(Reason.WALLET_VERIFY, Risk.LOW)
        if (s.has("doubling")) add(Reason.DOUBLING, Risk.HIGH)
        if (s.extLink && (s.has("urgency") || s.has("giveaway") || lure)) add(Reason.PHISHING_LINK, Risk.HIGH)
        else if (s.extLink && s.has("lure")) add(Reason.PHISHING_LINK, Risk.LOW)
        if (s.impersonating) {
            // Impersonation on its own is LOW; with any lure, link, giveaway, doubling,
            // verification or money term it becomes FAKE_SUPPORT at HIGH.
            if (!lure && !s.extLink && !s.has("giveaway") && !s.has("doubling") &&
                !s.has("wallet_verify") && !s.has("money")
            ) {
                add(Reason.IMPERSONATION, Risk.LOW)
            } else {
                add(Reason.FAKE_SUPPORT, Risk.HIGH)
            }
        }
        if (s.has("support_claim") && (
                s.has("support_ask") || ((s.has("code") || s.has("secret")) &&
                    (s.has("request") || s.has("request_to_me")))
                )
        ) add(Reason.FAKE_SUPPORT, Risk.HIGH)
        // && binds tighter than ||, so a money request counts only together with money terms or an
        // amount.
        if (s.has("urgency") && (lure || s.has("wallet_verify") || s.has("money_request") && (s.has("money") || s.amount))) add(Reason.PRESSURE, Risk.LOW)
        if (s.has("giveaway") && (s.extLink || s.has("request") || s.has("request_to_me") || s.has("money_request") || s.has("respond"))) add(Reason.GIVEAWAY, Risk.LOW)
        if (s.has("injection")) add(Reason.INJECTION, Risk.LOW)
        // Past this point reasons is non-empty, so ordered.first() below always has an element.
        if (reasons.isEmpty()) return Verdict.NONE to s
        // In a first DM every reason found is raised to HIGH, so the verdict is HIGH whenever any
        // reason fired.
        if (ctx == Ctx.DM_FIRST) for (k in reasons.keys.toList()) reasons[k] = Risk.HIGH
        // Reasons are ranked by their declaration order in Reason, HIGH before LOW, so reordering
        // the enum changes which reason leads. With SEED_SHARED HIGH and GIVEAWAY LOW, the
        // verdict's reason is SEED_SHARED and its kind is OTHER.
        val high = Reason.entries.filter { reasons[it] == Risk.HIGH }
        val low = Reason.entries.filter { reasons[it] == Risk.LOW }
        val ordered = high + low
        val risk = if (reasons.values.any { it == Risk.HIGH }) Risk.HIGH else Risk.LOW
        return Verdict(risk, ordered.first().kind, ordered.first(), ordered) to s
    }

    fun evaluate(text: String, authorName: String?, authorPubkey: String, ctx: Ctx, r: Rules) =
        evaluateWithSignals(text, authorName, authorPubkey, ctx, r).first

    /**
        True when at most three letters in ten lie outside Latin (below U+0250 or in
        U+1E00–U+1EFF) and Han.
     */
    fun scriptOk(text: String, r: Rules): Boolean {
        var letters = 0; var foreign = 0
        val folded = fold(takeCodePoints(text, r.maxChars))
        var i = 0
        while (i < folded.length) {
            val cp = folded.codePointAt(i); i += Character.charCount(cp)
            if (isLetter(cp)) {
                letters++
                if (cp >= 0x250 && (cp < 0x1E00 || cp >= 0x1F00) && !isHan(cp)) foreign++
            }
        }
        // With 10 letters, 3 outside Latin and Han pass (30 <= 30) and 4 fail. Text with no
        // letters passes.
        return letters == 0 || foreign * 10 <= letters * 3
    }

    /**
        Whether the model may be asked: never for a HIGH verdict or a text in an unread
        script. A first DM or a LOW verdict is always asked; otherwise only a room
        message with an external link, money terms or an amount.
     */
    fun aiGate(v: Verdict, s: Signals?, ctx: Ctx, text: String, r: Rules): Boolean {
        if (s == null || v.risk == Risk.HIGH || !scriptOk(text, r)) return false
        if (ctx == Ctx.DM_FIRST || v.risk == Risk.LOW) return true
        return ctx == Ctx.ROOM && (s.extLink || s.has("money") || s.amount)
    }

    /** The model's reason, dropped when it is empty, too long, multi-line, or carries a link, key prefix or contact detail. */
    fun cleanReason(reason: String?, r: Rules): String? {
        if (reason == null) return null
        // NFKC turns fullwidth forms such as "：／／" and "＠" into ASCII before the
        // forbidden-fragment and contact checks.
        val s = Normalizer.normalize(reason, Normalizer.Form.NFKC).trim()
        if (s.isEmpty() || s.codePointCount(0, s.length) > 140 ||
            '\n' in s || '\r' in s || s.lowercase().let { l -> FORBIDDEN.any { it in l } }
        ) return null
        if (hosts(s, r.bareTlds).isNotEmpty() ||
            contactLike(fold(s).replace('\u3002', '.').replace('\uFF0E', '.').replace('\uFF61', '.'))
        ) return null
        return s
    }

    /**
        Reads like a contact: an '@', a run of seven digits (spaces and phone punctuation
        allowed between them), or a dot between a word character and two letters.
     */
    fun contactLike(f: String): Boolean {
        if ('@' in f) return true
        var digits = 0
        // Spaces and " -.()/+" do not reset the digit count, so "555 123 4567" reaches seven
        // digits. Any other character resets it.
        for (c in f) if (c in '0'..'9') { digits++; if (digits >= 7) return true }
            else if (c !in " -.()/+") digits = 0
        val cps = f.codePoints().toArray()
        // "x.co" matches, while "e.g." does not, because only one letter follows its dot.
        return cps.indices.any { i ->
            cps[i] == '.'.code && i > 0 && i + 2 < cps.size &&
                isWordChar(cps[i - 1]) && isLetter(cps[i + 1]) && isLetter(cps[i + 2])
        }
    }

    /**
        Combines the rules' verdict with the model's answer: a HIGH answer of a concrete
        kind raises a verdict that is not already HIGH; otherwise the rules' verdict is
        shown. The model's cleaned reason is attached whenever its answer was such a HIGH.
     */
    fun merge(rules: Verdict, ai: AiAnswer?, ctx: Ctx, r: Rules, impersonating: Boolean): Shown {
        val kind = Kind.of(ai?.kind)
        // Only a HIGH answer with a known kind other than OTHER can raise the verdict; an unknown
        // kind string maps to null.
        val raised = ai != null && Risk.of(ai.risk) == Risk.HIGH && kind != null && kind != Kind.OTHER
        // An impersonation claim the name signals do not back is shown as a generic line.
        val line = when {
            kind == null -> null
            kind == Kind.IMPERSONATION && !impersonating -> "ai_other"
            else -> lineOf(kind)
        }
        // When the rules are already HIGH they are shown and raisedByAi stays false, but a HIGH
        // model answer still attaches its note.
        val shown = if (raised && rules.risk != Risk.HIGH) Shown(Risk.HIGH, kind, line, null, true)
        else Shown(rules.risk, rules.kind, rules.reason?.wire, null, false)
        // ai is non-null here whenever raised is true.
        return shown.copy(aiNote = if (raised) cleanReason(ai!!.reason, r) else null)
    }

    fun lineOf(k: Kind) = if (k == Kind.OTHER) "ai_other" else k.wire

    fun isControl(cp: Int) = cp <= 0x1F || cp in 0x7F..0x9F

    /**
     * Only CJK Extension A and the main Unified Ideographs block count as Han.
     */
    fun isHan(cp: Int) = cp in 0x3400..0x4DBF || cp in 0x4E00..0x9FFF

    // ── screening store ─────────────────────────────────────────────────────

    private val screened = ConcurrentHashMap<String, Ctx>()
    private const val MAX_SCREENED = 4000

    /** Mark a message as screened in the given context. Drops a quarter of the entries when at capacity. */
    fun screen(messageId: String, where: Ctx) {
        // The keys removed are the first quarter in ConcurrentHashMap iteration order, which is
        // not insertion order.
        if (screened.size >= MAX_SCREENED) screened.keys.take(MAX_SCREENED / 4).forEach { screened.remove(it) }
        screened[messageId] = where
    }

    fun contextOf(messageId: String): Ctx? = screened[messageId]

    /** Rules-only shield check. Returns null if the shield is off, the message is not plain text or the rules failed to load. */
    fun check(ctx: Context, text: String, authorName: String?, authorPubkey: String, where: Ctx): Pair<Verdict, Signals?>? {
        if (!AssistantPrefs.shieldRules.value || !isPlainText(text, where == Ctx.ROOM)) return null
        // Returns null when the rules cannot be loaded.
        return evaluateWithSignals(text, authorName, authorPubkey, where, rules(ctx) ?: return null)
    }

    // ── shared value vocabularies ───────────────────────────────────────────

    enum class Ctx(val wire: String) {
        ROOM("room"), DM("dm"), DM_FIRST("dm_first");
        /**
         * An unknown or null wire value reads as ROOM.
         */
        companion object { fun of(w: String?) = entries.firstOrNull { it.wire == w } ?: ROOM }
    }

    enum class Risk(val wire: String) {
        NONE("none"), LOW("low"), HIGH("high");
        companion object { fun of(w: String?) = entries.firstOrNull { it.wire == w } }
    }

    enum class Kind(val wire: String) {
        SEED_REQUEST("seed_request"), FAKE_SUPPORT("fake_support"), GIVEAWAY("giveaway"),
        PHISHING_LINK("phishing_link"), IMPERSONATION("impersonation"), PRESSURE("pressure"),
        OTHER("other");
        companion object { fun of(w: String?) = entries.firstOrNull { it.wire == w } }
    }

    enum class Reason(val wire: String, val kind: Kind) {
        SEED_SHARED("seed_shared", Kind.OTHER), SEED_REQUEST("seed_request", Kind.SEED_REQUEST),
        DOUBLING("doubling", Kind.GIVEAWAY), PHISHING_LINK("phishing_link", Kind.PHISHING_LINK),
        FAKE_SUPPORT("fake_support", Kind.FAKE_SUPPORT), WALLET_VERIFY("wallet_verify", Kind.SEED_REQUEST),
        PRESSURE("pressure", Kind.PRESSURE), IMPERSONATION("impersonation", Kind.IMPERSONATION),
        GIVEAWAY("giveaway", Kind.GIVEAWAY), INJECTION("injection", Kind.OTHER);
        companion object { fun of(w: String?) = entries.firstOrNull { it.wire == w } }
    }

    /** The model's raw answer about a message. */
    data class AiAnswer(val risk: String?, val kind: String?, val reason: String?)

    /** What rules and model decided about the text the user sees. */
    data class Shown(
        val risk: Risk, val kind: Kind?, val line: String?, val aiNote: String?,
        val raisedByAi: Boolean,
    )

    data class Link(val host: String, val segment: String)
}
