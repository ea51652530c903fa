package com.dalvitor.pyblock.data.mesh

import android.util.Log
import com.dalvitor.pyblock.data.diag.meshDiag

/** Mesh events worth keeping: the platform log plus the mesh ring that diagnostics export. */
object MeshLog {
    private const val TAG = "Mesh"

    fun e(msg: String) {
        Log.e(TAG, msg)
        meshDiag.log(msg)
    }
}
