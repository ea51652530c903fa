package com.dalvitor.pyblock.data.mesh

import kotlinx.coroutines.delay

/**
 * Debounced courier persistence: waits a second, clears the pending
 * flag and saves the courier state.
 */
internal suspend fun saveCourierSoon() {
    delay(1000L)
    // The flag is cleared before the check, so a skipped save still lets a new one be posted.
    Mesh.courierSavePosted = false
    // Skipped once wipe has said the data is gone.
    if (Mesh.courierLoaded && !Mesh.wiped) {
        Mesh.courierStore?.save(Mesh.courier.state())
    }
}
