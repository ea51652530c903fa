/*
 * Supplies debug release-card data for the chat timeline: fixed changelog and install text for two
 * releases, builders for image and release tags, and a local event factory. The tags builder lays
 * down the channel root reference, release markers and changelog, then appends extra tags such as
 * the three image variants that imeta produces from one base name. Events built by the factory are
 * kind 42 with an empty signature.
 */
package com.dalvitor.pyblock.ui.screens.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalvitor.pyblock.data.nostr.Nostr
import com.dalvitor.pyblock.data.nostr.NostrEvent

/**
 * Debug-only release cards for the chat timeline. The events are built
 * locally and never published.
 */
object ReleaseCardDebug {
    const val EXTRA = "pyblock_debug_release_cards"

    /**
     * imeta joins this prefix directly with the base name and extension, so the trailing slash is
     * what separates the path segments.
     */
    private const val CARDS = "https://cards.example:8443/assets/releasecards/"
    private const val SPOOF = "f00df00df00df00df00df00df00df00df00df00df00df00df00df00df00df00d"
    /**
     * These strings go into the changelog tag as they stand, with \n as the line break.
     */
    private const val SHA_NOTES = "[debug] Release cards in the chat.\nThe updater downloads in the app and checks the file's SHA-256 and signature before installing.\nSmall fixes."
    private const val SHA_INSTALL = "1. Tap UPDATE: the app downloads and checks the APK\n2. Allow installs from PyBL\u00d8CK the first time\n3. Confirm the install"
    private const val PATUM_NOTES = "Fixes Lightning on your node: Laguz channels stuck in \"pending open\" and on-chain sends that never left.\nAfter updating, press Restart node in the panel (and restart Laguz once if you use it).\nYour node, gateway and rentals are not touched."
    private const val PATUM_INSTALL = "1. Already running PATUM: download the new one and open it, it replaces the old panel\n2. Linux: chmod +x pyblock-datum-installer-linux-* and run it\n3. macOS: unzip, right-click PATUM \u2192 Open the first time\n4. Windows: double-click the .exe"

    /**
     * Compose state, so UI that reads it recomposes when it changes; only this object can write
     * it.
     */
    var enabled by mutableStateOf(false)
        private set

    private var local = emptyList<NostrEvent>()
    private var all = emptyList<NostrEvent>()

    /** Image variants of one release card. */
    private fun imeta(base: String): List<List<String>> = listOf(
        listOf("imeta", "url $CARDS$base.webp", "m image/webp", "dim 800x450", "alt animated release card"),
        listOf("imeta", "url $CARDS$base.gif", "m image/gif", "dim 640x360", "alt animated release card"),
        listOf("imeta", "url $CARDS$base.png", "m image/png", "dim 1200x675", "alt release card")
    )

    /**
     * The release list is flattened after its tag name, so release ["v1", "beta"] yields
     * ["release", "v1", "beta"].
     */
    private fun tags(release: List<String>, extra: List<List<String>>, notes: String): List<List<String>> =
        listOf(
            listOf("e", Nostr.channelId, "wss://relay.example:8443", "root"),
            listOf("t", "release"),
            listOf("release") + release,
            listOf("changelog", notes)
        ) + extra

    /** Locally built release events; currently always empty. */
    fun events(now: Long = System.currentTimeMillis() / 1000): List<NostrEvent> {
        // Counter restarts at zero on each call, so generated ids are unique only within one call.
        var seq = 0
        fun ev(
            createdAt: Long,
            pubkey: String,
            content: String,
            tags: List<List<String>>,
            id: String? = null
        ): NostrEvent {
            // Incremented before use: the first event gets id suffix 1 and createdAt - 119, the
            // second createdAt - 118, so events built from the same time keep their build order.
            seq++
            return NostrEvent(id ?: "debug-release-$seq", pubkey, createdAt - 120 + seq, 42, tags, content, "")
        }
        return emptyList()
    }

    /** True for the locally built events. */
    fun isLocal(e: NostrEvent) = false

    fun set(on: Boolean) {}
}
