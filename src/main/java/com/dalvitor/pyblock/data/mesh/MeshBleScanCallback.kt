/*
 * Forwards BLE scan results to MeshBle on its handler, passing each one to seen, scanRssi and
 * discovered in that order, whether it arrives alone or in a batch. Scan failures, except one
 * reporting an already running scan, stop the scanner and schedule ble.scanRetry with a growing
 * delay.
 */
package com.dalvitor.pyblock.data.mesh

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log
import com.dalvitor.pyblock.data.diag.meshDiag

internal class MeshBleScanCallback(private val ble: MeshBle) : ScanCallback() {

    override fun onScanResult(type: Int, result: ScanResult) {
        ble.handler.post {
            ble.seen(result); ble.scanRssi(result); ble.discovered(result.device, result.rssi)
        }
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>) {
        ble.handler.post {
            results.forEach {
                ble.seen(it); ble.scanRssi(it); ble.discovered(it.device, it.rssi)
            }
        }
    }

    override fun onScanFailed(errorCode: Int) = Unit.also { _ ->
        Log.w("MeshBle", "scan failed $errorCode")
        ble.handler.post {
            meshDiag.log("scan: failed code $errorCode")
            when (errorCode) {
                // A scan is already running: nothing to re-arm.
                SCAN_FAILED_ALREADY_STARTED -> Unit
                else -> if (ble.running) {
                    // Back off longer after each failure, up to a minute.
                    ble.scanFailures++
                    runCatching { ble.getAdapter()?.bluetoothLeScanner?.stopScan(ble.scanCallback) }
                    // Removing a pending retry first keeps at most one scanRetry queued after
                    // repeated failures.
                    ble.handler.removeCallbacks(ble.scanRetry)
                    // Delay is 5 s times the failure count, capped at 12: 5 s, 10 s, 15 s, then 60
                    // s from the twelfth failure on.
                    ble.handler.postDelayed(
                        ble.scanRetry,
                        5_000L * minOf(ble.scanFailures, 12),
                    )
                }
            }
        }
    }
}
