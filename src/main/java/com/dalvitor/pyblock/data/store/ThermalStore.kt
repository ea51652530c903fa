package com.dalvitor.pyblock.data.store

import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Single source of truth for "is the device too hot to run work".
 *
 * Below API 29 the device is never reported hot. On API 29+ the current thermal
 * status is read once and then followed through the thermal-status listener.
 */
object ThermalStore {
    /** True at THERMAL_STATUS_SEVERE or worse. */
    var isHot by mutableStateOf(false)
        private set

    /**
     * Each call adds another listener; all of them write the same value.
     */
    fun init(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return  // never hot
        val pm = ctx.applicationContext.getSystemService(Context.POWER_SERVICE)
            as? PowerManager ?: return
        // Any exception is swallowed. If it happens before the listener is added, isHot keeps its
        // last value from then on.
        runCatching {
            isHot = pm.currentThermalStatus >= PowerManager.THERMAL_STATUS_SEVERE
            pm.addThermalStatusListener { isHot = it >= PowerManager.THERMAL_STATUS_SEVERE }
        }
    }
}
