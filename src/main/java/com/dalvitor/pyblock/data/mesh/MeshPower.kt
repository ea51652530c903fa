package com.dalvitor.pyblock.data.mesh

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/**
 * Power gate. Sticky ACTION_BATTERY_CHANGED read — no receiver needed;
 * fail-open (unknown→run) so the mesh never dies guessing.
 */
object MeshPower {

    /** (levelPercent or null, isCharging). Never throws — fail open. */
    fun battery(ctx: Context): Pair<Int?, Boolean> {
        return try {
            // A null receiver only returns the sticky intent; if there is none, the level is
            // unknown and charging is false.
            val i = ctx.registerReceiver(
                null, IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            ) ?: return null to false
            val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            val status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
            // Missing extras read as -1 and give null; level 45 on scale 50 gives 90.
            val pct = if (level >= 0 && scale > 0) (level * 100 / scale) else null
            pct to charging
        } catch (e: Throwable) {
            null to false
        }
    }
}
