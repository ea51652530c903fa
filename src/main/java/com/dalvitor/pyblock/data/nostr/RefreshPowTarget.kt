/*
 * Fetches a relay's NIP-11 info document and passes the body to NostrPow.noteRelayInfo.
 */
package com.dalvitor.pyblock.data.nostr

import okhttp3.Request

// One sync NIP-11 fetch; failures are ignored.
internal fun NostrClient.refreshPowTarget(url: String) {
    runCatching {
        val req = Request.Builder()
            .url(url)
            .header("Accept", "application/nostr+json")
            .build()
        // The use block closes the response even when reading the body throws.
        http.newCall(req).execute().use { res ->
            if (res.isSuccessful) NostrPow.noteRelayInfo(res.body?.string())
        }
    }
}
