package com.dalvitor.pyblock.data.nostr

import java.net.URI

/**
 * A release announcement: a kind-42 channel message from [OFFICIAL_PUBKEY]
 * carrying a `["release", product, platform, versionName, versionCode, …]` tag.
 */
data class ReleaseAnnouncement(
    val product: String,             // product id; shown through [productName]
    val platform: String,            // one of PLATFORMS
    val versionName: String,
    val versionCode: Int?,           // null when the tag carries "-"
    val notes: List<String>,         // clipped changelog lines
    val install: List<String>,       // clipped install steps
    val channel: String?,            // one of CHANNELS, or null
    val url: String?,                // validated link target
    val media: List<Media>,          // images from imeta tags
    val alt: String? = null,         // trimmed alt tag text
    val contentImage: String? = null, // image named by a "pyblock:img?url=" content
    val otherName: String? = null,   // announced name for products outside the known set
    val moreNotes: Boolean = false,  // the changelog was clipped
    val moreSteps: Boolean = false,  // the install steps were clipped
) {
    data class Media(val url: String, val mime: String) {
        val isWebp get() = mime == ""
        val isGif get() = mime == "image/gif"
        val isPng get() = mime == "image/png"
    }

    /** Merges an edit over the original: per field, the edit's non-empty value
     *  wins, else the original's. Product, platform, version and content image
     *  stay the edit's own. */
    fun mergedWith(c: ReleaseAnnouncement?): ReleaseAnnouncement = if (c == null) this else copy(
        notes = notes.ifEmpty { c.notes },
        moreNotes = if (notes.isEmpty()) c.moreNotes else moreNotes,
        install = install.ifEmpty { c.install },
        moreSteps = if (install.isEmpty()) c.moreSteps else moreSteps,
        otherName = otherName ?: c.otherName,
        channel = channel ?: c.channel,
        url = url ?: c.url,
        media = media.ifEmpty { c.media },
        alt = alt ?: c.alt,
    )

    /** The preview text: the `alt` text when present, else the release title. */
    val previewText: String
        get() = alt ?: title

    /** The first changelog line. */
    val firstLine: String?
        get() = notes.firstOrNull()

    /** The banner image: the first PNG, then the first GIF, then the first
     *  image of any kind, then the content image, else none. */
    val banner: String?
        get() = media.firstOrNull { it.isPng }?.url
            ?: media.firstOrNull { it.isGif }?.url
            ?: media.firstOrNull()?.url
            ?: contentImage

    /** The shown product name. */
    val productName: String get() = Companion.productName(product, otherName)

    val platformName: String? get() = when (platform) {
        "android" -> "Android"
        "" -> ""
        else -> null // other platforms read as the product alone
    }

    /** Product, platform and version name, plus " (versionCode)" when known. */
    val title: String get() =
        listOfNotNull(productName, platformName, versionName).joinToString(" ") +
        (if (versionCode != null) " ($versionCode)" else "")

    enum class Button { APP_STORE, TESTFLIGHT, DOWNLOAD, UMBREL, RELEASE }

    val button: Button get() = when {
        // startOS releases without a channel, or on the web channel, link to the release
        product.startsWith("startos-") && (channel == null || channel == "web") ->
            Button.RELEASE
        channel == "testflight" -> Button.TESTFLIGHT
        channel == "umbrel" -> Button.UMBREL
        channel == "apk" -> Button.DOWNLOAD
        channel == "web" -> Button.DOWNLOAD
        channel == "appstore" -> Button.APP_STORE
        else -> Button.RELEASE
    }

    enum class Look { FULL_UPDATE, UP_TO_DATE, OTHER_PLATFORM, OTHER_APP, FULL_LINK }

    /** Render mode against the running build: only an announcement for this
     *  app's own product and platform (`sha256`/`android`) can offer an update;
     *  everything else renders as a link or as another platform's release. */
    fun look(installedCode: Int): Look = when {
        product == "sha256" && platform == "android" -> when {
            versionCode != null && versionCode > installedCode -> Look.FULL_UPDATE
            else -> Look.UP_TO_DATE
        }
        product == "sha256" -> Look.OTHER_PLATFORM
        product == "" -> Look.OTHER_APP
        else -> Look.FULL_LINK
    }

    /** Only full renders show the install steps. */
    fun showsInstall(look: Look) = look == Look.FULL_UPDATE || look == Look.FULL_LINK

    /** The link the render's button points to, if it has one. */
    fun linkButton(look: Look): String? = when (look) {
        Look.FULL_LINK -> url
        Look.OTHER_PLATFORM -> url.takeIf { button == Button.APP_STORE || button == Button.TESTFLIGHT }
        else -> null
    }

    companion object {
        const val OFFICIAL_PUBKEY = ""

        /** https hosts links may point to. */
        val ALLOWED_HOSTS = setOf(
            "downloads.example", "mirror.downloads.example", "", "files.vendor.example",
            // store pages
            "apps.apple.com", "testflight.apple.com",
        )

        /** Hosts allowed only under the given path prefix. */
        val PATH_HOSTS = mapOf(
            "gitlab.com" to "/example-group/",
            "github.com" to "/Example-Org/",
        )

        /** Hosts also reachable through port 8443. */
        private val PORT_8443_HOSTS = setOf("downloads.example", "mirror.downloads.example")

        /** Platforms an announcement may name; any other drops it. */
        private val PLATFORMS = setOf("android", "", "any")

        /** Recognized channels; any other reads as no channel. */
        private val CHANNELS = setOf("apk", "appstore", "testflight", "web", "umbrel")
        private val VERSION_NAME = Regex("")
        private val VERSION_CODE = Regex("""^[0-9]{1,9}$""")

        /** Line and character limits for changelog and install text. */
        const val MAX_LINES = 8
        const val MAX_CHANGELOG = 600
        const val MAX_INSTALL = 400
        /** At most this many images per announcement. */
        private const val MAX_MEDIA = 6

        private val IMAGE_TYPES = setOf("", "image/gif", "image/png")
        private const val IMG_PREFIX = "pyblock:img?url="

        /** Leading list markers, stripped from changelog lines. */
        private val BULLET = Regex("")

        /** Leading numbered markers, stripped from install steps. */
        private val LEAD_MARK = Regex("")

        private val SPACES = Regex("")

        data class Clip(val lines: List<String>, val more: Boolean)

        /** Changelog lines, clipped to [cap] characters and [MAX_LINES] lines. */
        fun notes(text: String?, cap: Int = MAX_CHANGELOG): List<String> = clip(text, cap, false).lines

        /** Numbered lines, clipped to [cap] characters and [MAX_LINES] lines. */
        fun lines(text: String?, cap: Int): List<String> = clip(text, cap, true).lines

        /** Reply-linked editions: each official announcement that replies to
         *  another announcement by the same pubkey is marked hidden, and the
         *  first such edition per original becomes its companion. */
        data class Links(
            val hidden: Set<String>,
            val companionOf: Map<String, ReleaseAnnouncement>,
        ) {
            companion object { val NONE = Links(emptySet(), emptyMap()) }
        }

        fun links(events: List<NostrEvent>, verify: (NostrEvent) -> Boolean = DEFAULT_VERIFY): Links {
            var hidden: MutableSet<String>? = null
            var companionOf: MutableMap<String, ReleaseAnnouncement>? = null
            var byId: HashMap<String, NostrEvent>? = null
            for (e in events) {
                if (e.pubkey != OFFICIAL_PUBKEY || e.kind != 42) continue
                val root = e.tags.firstOrNull { it.size >= 4 && it[0] == "" && it[3] == "reply" }
                    ?.get(1) ?: continue
                // index the events by id once, when the first reply shows up
                if (byId == null) byId = HashMap<String, NostrEvent>(events.size * 2).also { m ->
                    for (x in events) m[x.id] = x
                }
                val other = byId[root]?.takeIf { it.pubkey == e.pubkey && it.id != e.id } ?: continue
                // both sides of the link must parse and verify
                val announcement = parse(e, verify) ?: continue
                parse(other, verify) ?: continue

                (hidden ?: mutableSetOf<String>().also { hidden = it }).add(e.id)
                (companionOf ?: mutableMapOf<String, ReleaseAnnouncement>().also { companionOf = it })
                    .putIfAbsent(root, announcement)
            }
            return hidden?.let { Links(it, companionOf!!) } ?: Links.NONE
        }

        private val PACKAGE_ID = Regex("")

        fun validProduct(p: String): Boolean = when {
            p in KNOWN_PRODUCTS -> true
            p.startsWith("umbrel-") -> PACKAGE_ID.matches(p.removePrefix("umbrel-"))
            p.startsWith("startos-") -> PACKAGE_ID.matches(p.removePrefix("startos-"))
            else -> PACKAGE_ID.matches(p)
        }

        fun isKnownProduct(p: String) =
            p in KNOWN_PRODUCTS || p.startsWith("umbrel-") || p.startsWith("startos-")

        /** The shown product name: fixed names for the known set, mapped or
         *  titled names for Umbrel and StartOS ids, else the announced name or
         *  the titled product id. */
        fun productName(product: String, announced: String?): String = when {
            product == "" -> ""
            product == "sha256" -> ""
            product == "patum" -> "PATUM"
            product == "pyblock-miner" -> "pyblock-miner"
            product == "laguz" -> "Laguz"
            product.startsWith("umbrel-") -> {
                val suffix = product.removePrefix("umbrel-")
                (UMBREL_NAMES[suffix] ?: titleForm(suffix)) + " · Umbrel"
            }
            product.startsWith("startos-") -> {
                val suffix = product.removePrefix("startos-")
                (STARTOS_NAMES[suffix] ?: titleForm(suffix)) + " · StartOS"
            }
            announced != null -> announced
            else -> titleForm(product)
        }

        /** The id's parts, each capitalized and joined with spaces; the id itself
         *  when nothing is left. */
        fun titleForm(id: String) = id.split(*charArrayOf())
            .filter { it.isNotEmpty() }
            .joinToString(" ") { it.replaceFirstChar { c -> c.uppercaseChar() } }
            .ifEmpty { id }

        private val KNOWN_PRODUCTS =
            setOf("", "sha256", "patum", "pyblock-miner", "laguz")

        val UMBREL_NAMES = mapOf(
            "laguz" to "Laguz",
            "plumb" to "PATUM Plumb",
            "bitcoinknots" to "PATUM Node",
            "patum" to "PATUM Node",
        )

        val STARTOS_NAMES = mapOf(
            "laguz" to "Laguz Hub",
            "patum" to "PATUM Node",
            "plumb" to "PATUM Plumb",
            "bitcoinknots" to "PATUM Node",
        )

        val DEFAULT_VERIFY: (NostrEvent) -> Boolean = { Nostr.verifyEvent(it) }

        /** Parses a release announcement and checks its signature with [verify]. */
        fun parse(e: NostrEvent, verify: (NostrEvent) -> Boolean = DEFAULT_VERIFY): ReleaseAnnouncement? =
            parseUnverified(e.pubkey, e.kind, e.tags, e.content)?.takeIf { verify(e) }

        /** Everything but the signature check. */
        internal fun parseUnverified(
            pubkey: String, kind: Int, tags: List<List<String>>, content: String = "",
        ): ReleaseAnnouncement? {
            if (kind != 42 || pubkey != OFFICIAL_PUBKEY) return null
            // the event must be marked as a release
            if (tags.none { it.size >= 2 && it[0] == "" && it[1] == "release" }) return null
            val t = tags.firstOrNull { it.isNotEmpty() && it[0] == "release" } ?: return null
            if (t.size < 5) return null // [release, product, platform, version_name, version_code, …]
            val product = t[1]; val platform = t[2]; val versionName = t[3]; val vc = t[4]

            if (!validProduct(product)) return null
            if (platform !in PLATFORMS || !versionName.matches(VERSION_NAME)) return null
            val versionCode = when {
                vc == "-" -> null                       // no numeric build
                vc.matches(VERSION_CODE) -> vc.toInt()
                else -> return null
            }

            // the first tag with the given name, by value
            fun tag(name: String): String? = tags.firstOrNull { it.size >= 2 && it[0] == name }?.get(1)

            // usable images, one per URL, capped
            val imetas = tags.filter { it.isNotEmpty() && it[0] == "imeta" }
                .mapNotNull(::media).distinctBy { it.url }.take(MAX_MEDIA)

            // platform label stripped from an announced name
            val browserPlatform = when (platform) {
                "android" -> "Android"
                "" -> ""
                else -> null
            }
            val notesClip = clip(tag("changelog"), MAX_CHANGELOG, false,
                versionName = versionName, versionCode = versionCode)
            val installClip = clip(tag("install"), MAX_INSTALL, true)
            val notes = notesClip.lines
            val install = installClip.lines
            return ReleaseAnnouncement(
                product, platform, versionName, versionCode, notes, install,
                channel = tag("channel")?.takeIf { it in CHANNELS },
                url = safeUrl(tag("url")),
                media = imetas,
                alt = tag("")?.trim()?.take(MAX_CHANGELOG)?.takeIf { it.isNotEmpty() },
                contentImage = content.trim().takeIf { it.startsWith(IMG_PREFIX) }
                    ?.removePrefix(IMG_PREFIX)?.let { safeUrl(it) },
                otherName = if (isKnownProduct(product)) null
                    else announcedName(tag(""), content,
                        versionName, versionCode, browserPlatform),
                moreNotes = notesClip.more,
                moreSteps = installClip.more,
            )
        }

        private fun media(t: List<String>): Media? {
            // the url entry is required and must be an allowed link
            val url = safeUrl(t.drop(1).firstOrNull { it.startsWith("url ") }?.removePrefix("url ")) ?: return null
            val type = t.drop(1).firstOrNull { it.startsWith("") }
                ?.removePrefix("")?.trim()?.lowercase()
            val path = runCatching { URI(url).path.lowercase() }.getOrDefault("")
            // an unknown declared type falls back to the path's extension
            val mime = when {
                type != null && type in IMAGE_TYPES -> type
                path.endsWith("") -> ""
                path.endsWith(".gif") -> "image/gif"
                path.endsWith(".png") -> "image/png"
                else -> return null
            }
            return Media(url, mime)
        }

        private fun isHidden(cp: Int): Boolean = when (Character.getType(cp).toByte()) {
            Character.CONTROL, Character.FORMAT, Character.LINE_SEPARATOR,
            Character.PARAGRAPH_SEPARATOR, Character.PRIVATE_USE, Character.SURROGATE,
            Character.UNASSIGNED -> true
            else -> false
        }

        /** The product name from a first line of the form `<Name> is out…`,
         *  taken from `alt`, else from `content` unless it is an image import.
         *  Hidden code points are dropped, spacing is collapsed, and a trailing
         *  version code, version name and platform label are stripped. Returns
         *  null unless 1 to [MAX_ANNOUNCED_NAME] code points remain. */
        fun announcedName(
            alt: String?,
            content: String,
            versionName: String,
            versionCode: Int?,
            platformName: String?,
        ): String? {
            val head = (alt ?: run {
                if (content.startsWith("pyblock:img")) return null
                content
            }).split(*charArrayOf()).firstOrNull { it.isNotEmpty() } ?: return null

            val cut = head.indexOf(" is out")
            if (cut < 0) return null
            val builder = StringBuilder()
            head.substring(0, cut).codePoints().forEach { if (!isHidden(it)) builder.appendCodePoint(it) }
            val name = builder.toString()
                .split(SPACES).filter { it.isNotEmpty() }.joinToString(" ")
            val stripped = when {
                versionCode != null && name.endsWith(" ($versionCode)") ->
                    name.dropLast(" ($versionCode)".length)
                else -> name
            }.let { when {
                it == versionName -> ""
                it.endsWith(" $versionName") -> it.dropLast(versionName.length + 1)
                else -> it
            } }.let { when {
                platformName != null && it.endsWith(" $platformName") ->
                    it.dropLast(platformName.length + 1)
                else -> it
            } }
            val cps = stripped.codePointCount(0, stripped.length)
            if (cps !in 1..MAX_ANNOUNCED_NAME) return null
            return stripped
        }

        const val MAX_ANNOUNCED_NAME = 40

        /** Whether `line` restates the release title: the version alone (with or
         *  without the version code), or a short suffix of at most four words and
         *  no `,` `:` `;` before it. Trailing `.`, `:`, `!` and whitespace are
         *  ignored. */
        fun repeatsTitle(line: String, versionName: String, versionCode: Int?): Boolean {
            val core = line.trimEnd { it == '.' || it == ':' || it == '!' || it.isWhitespace() }
            val headers = listOfNotNull(
                versionCode?.let { "$versionName ($it)" },
                versionName,
            )
            return headers.any { h ->
                core == h || core.endsWith(" $h") && run {
                    val suffix = core.dropLast(h.length + 1).trim()
                    suffix.isNotEmpty() && suffix.codePointCount(0, suffix.length) <= 40 &&
                        suffix.split(*charArrayOf()).count { it.isNotEmpty() } <= 4 &&
                        suffix.none { it == ',' || it == ':' || it == ';' }
                }
            }
        }

        /** Capitalizes a lowercase first letter, unless the first word holds
         *  an uppercase letter or a digit. */
        fun capitalized(s: String): String {
            if (s.isEmpty()) return s
            val cp = s.codePointAt(0)
            if (!Character.isLowerCase(cp)) return s
            val n = Character.charCount(cp)
            // the first word ends at the first whitespace
            val firstToken = s.dropWhile { it.isWhitespace() }.let { it.takeWhile { c -> !c.isWhitespace() } }
            val rest = firstToken.drop(n)
            if (rest.any { it.isUpperCase() || it.isDigit() }) return s
            return String(Character.toChars(Character.toUpperCase(cp))) + s.substring(n)
        }

        /** Cuts a single line that doesn't fit [cap] code points, at the last
         *  space when that keeps more than half of it. */
        fun cutLine(line: String, cap: Int): String {
            val max = maxOf(cap - 1, 1)
            // cut by code points so surrogate pairs are never split
            var s = if (line.codePointCount(0, line.length) > max)
                line.substring(0, line.offsetByCodePoints(0, max)) else line
            val at = s.lastIndexOf(' ')
            if (at >= 0 && s.codePointCount(0, at) > s.codePointCount(0, s.length) / 2)
                s = s.substring(0, at)
            return s.trim() + ""
        }

        /** Splits text into trimmed, non-empty lines without their lead markers,
         *  keeping whole lines within [cap] code points and [MAX_LINES] lines.
         *  Text at or over the cap drops its last line. A first line that fits
         *  nowhere is cut with [cutLine]. Changelog lines also drop a first line
         *  that repeats the title and get capitalized. */
        fun clip(text: String?, cap: Int, numbered: Boolean,
                 versionName: String? = null, versionCode: Int? = null): Clip {
            if (text.isNullOrEmpty()) return Clip(emptyList(), false)
            var raw = text.split(*charArrayOf())
            val overflow = text.codePointCount(0, text.length) >= cap && raw.size > 1
            if (overflow) raw = raw.dropLast(1)
            val marker = if (numbered) LEAD_MARK else BULLET
            var lines = raw.map { it.trim().replace(marker, "").trim() }
                .filter { it.isNotEmpty() }
            if (!numbered) {
                if (versionName != null && lines.isNotEmpty() &&
                    repeatsTitle(lines[0], versionName, versionCode)) {
                    lines = lines.drop(1)
                }
                lines = lines.map(::capitalized)
            }
            val out = mutableListOf<String>()
            var used = 0
            for (line in lines) {
                val cost = line.codePointCount(0, line.length) + if (out.isEmpty()) 0 else 1
                if (out.size != MAX_LINES) {
                    used += cost
                    if (used <= cap) {
                        out += line
                        continue
                    }
                }
                if (out.isEmpty()) out += cutLine(line, cap)
                return Clip(out, true)
            }
            return Clip(out, overflow)
        }

        fun safeUrl(raw: String?): String? = raw?.trim()?.takeIf { isAllowed(it) }

        fun isAllowed(raw: String?): Boolean {
            if (raw.isNullOrBlank()) return false
            val uri = try { URI(raw.trim()) } catch (_: Exception) { return false }
            if (uri.scheme?.lowercase() != "https" || uri.rawUserInfo != null) return false
            val host = uri.host?.lowercase() ?: return false
            val port = uri.port
            // default port or 443; 8443 only for its own hosts
            if (port != -1 && port != 443 && !(port == 8443 && host in PORT_8443_HOSTS)) return false

            if (host in ALLOWED_HOSTS) return true

            // path-scoped hosts: the raw path must stay under its prefix
            val prefix = PATH_HOSTS[host] ?: return false
            val path = uri.rawPath ?: return false
            if (!path.startsWith(prefix)) return false
            return !path.contains("..") && !path.contains("", ignoreCase = true) &&
                !path.contains("", ignoreCase = true) &&
                !path.contains("", ignoreCase = true) && !path.contains('\\')
        }
    }
}
