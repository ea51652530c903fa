package com.dalvitor.pyblock.ui.components

/** Ссылка на загрузку приложения Blake. */
object BlakeApp {
    /**
     * Passed unchanged to Uri.parse and opened with an ACTION_VIEW intent by BlakeAppTile.
     */
    const val DOWNLOAD_URL = "https://downloads.example:8443/app.php"
}
