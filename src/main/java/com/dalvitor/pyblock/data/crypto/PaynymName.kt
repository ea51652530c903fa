package com.dalvitor.pyblock.data.crypto

/**
 * Placeholder names for payment codes: the same code always gets the same cosmic handle
 * ("+" adjective, noun and three hex digits), so an unnamed PayNym is still recognisable.
 */
object PaynymName {
    private val ADJECTIVES = listOf(
        "silent", "radiant", "distant", "frozen", "burning", "hidden", "drifting", "ancient",
        "lunar", "solar", "stellar", "dark", "bright", "wandering", "spinning", "quiet",
    )
    private val NOUNS = listOf(
        "nebula", "quasar", "comet", "pulsar", "orbit", "nova", "meteor", "galaxy",
        "eclipse", "aurora", "horizon", "cosmos", "zenith", "photon", "vortex", "star",
    )

    /** The cosmic handle of [code], e.g. "+silentnebula4f2"; empty for an empty code. */
    fun cosmic(code: String): String {
        val c = code.trim()
        if (c.isEmpty()) return ""
        val h = VanityCrypto.sha256(c.toByteArray(Charsets.UTF_8))
        val tag = (((h[2].toInt() and 0xFF) shl 4) or ((h[3].toInt() and 0xFF) ushr 4)).toString(16).padStart(3, '0')
        return "+" + ADJECTIVES[h[0].toInt() and 15] + NOUNS[h[1].toInt() and 15] + tag
    }
}
