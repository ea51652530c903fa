/*
 * Wraps a call to runVaultGateAction, with its captured scope, states and context, as a
 * no-argument function object and returns that call's result.
 */
package com.dalvitor.pyblock.ui.screens.vault

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

class SubmitUnlockAction(private val scope: CoroutineScope, private val state1: MutableState<*>, private val state2: MutableState<*>, private val context: Context, private val state3: MutableState<*>) : () -> Any? {
    override fun invoke(): Any? {
        return runVaultGateAction(scope, state1, state2, context, state3)
    }
}
