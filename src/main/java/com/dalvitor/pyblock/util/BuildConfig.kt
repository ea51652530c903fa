package com.dalvitor.pyblock.util

/** Build-time settings of the app. */
object BuildConfig {
    /** Base of the block explorer the coin sheet links to (its `/tx/<txid>` page). */
    const val API_URL = "https://api.explorer.example/"
}
