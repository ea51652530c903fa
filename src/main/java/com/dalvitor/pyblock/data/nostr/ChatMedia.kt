package com.dalvitor.pyblock.data.nostr

/** Hosts a chat media reference may point at. */
object ChatMedia {
    /**
     * These are exact names, so a subdomain not listed here is not in the set.
     */
    val allowedHosts = setOf("appsite.example", "b.appsite.example", "nostr.appsite.example")
}
