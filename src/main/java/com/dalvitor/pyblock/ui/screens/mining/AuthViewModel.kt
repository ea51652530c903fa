package com.dalvitor.pyblock.ui.screens.mining

import com.dalvitor.pyblock.data.store.EntitlementsStore

/**
 * The mining tab's sign-in side: each time the tab resumes it asks the server for this device's
 * confirmed tier (registering the device on first use), so the header's tier badge, the locked
 * chart ranges and the lives balance follow what the server says. At most one ask a minute.
 */
object AuthViewModel {
    @Volatile private var last = 0L

    suspend fun activate() {
        if (System.currentTimeMillis() - last < 60_000) return
        last = System.currentTimeMillis()
        if (EntitlementsStore.refresh()) EntitlementsStore.enforceTheme()
    }
}
