package com.dalvitor.pyblock.wallet

import android.content.Context
import android.R as FrameworkR
import androidx.activity.ComponentDialog
import androidx.compose.ui.platform.ComposeView
import com.dalvitor.pyblock.R

/**
 * The QR scanner for callers outside a composition (a click handler): [start] opens
 * [com.dalvitor.pyblock.ui.components.QrScanner] full screen and hands back one [Result].
 */
object QrScanner {

    /** How a scan ended. */
    sealed class Result {
        /** A QR code was read. */
        data class Text(val value: String) : Result()
        /** No scan was possible; [message] says why. */
        data class Failed(val message: String) : Result()
        /** The user closed the scanner. */
        data object Cancelled : Result()
    }

    /** Opens the scanner over [context]'s activity; [onResult] is called exactly once. */
    fun start(context: Context, onResult: (Result) -> Unit) {
        val dialog = ComponentDialog(context, FrameworkR.style.Theme_Black_NoTitleBar_Fullscreen)
        var delivered = false
        fun finish(r: Result) {
            if (delivered) return
            delivered = true
            dialog.dismiss()
            onResult(r)
        }
        val title = context.getString(R.string.qr_scan_title)
        dialog.setContentView(ComposeView(context).apply {
            setContent {
                com.dalvitor.pyblock.ui.components.QrScanner(
                    title,
                    onScanned = { finish(Result.Text(it)) },
                    onClose = { finish(Result.Cancelled) },
                    onFailed = { finish(Result.Failed(it)) },
                )
            }
        })
        dialog.setOnCancelListener { finish(Result.Cancelled) }
        dialog.show()
    }
}
