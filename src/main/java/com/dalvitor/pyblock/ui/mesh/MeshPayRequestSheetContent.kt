/*
 * Bundles the pay-request sheet's coroutine scope, context, completion callback and eight state
 * holders into a Compose content lambda that forwards them to meshPayRequestSheetContent. It holds
 * the State objects rather than their values, so the sheet reads and writes current values on each
 * recomposition. satsState and totalState are read-only here.
 */
package com.dalvitor.pyblock.ui.mesh

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

class MeshPayRequestSheetContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onDone: () -> Unit,
    private val satsState: State<Long>,
    private val memoState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val pickedState: MutableState<Pair<List<MeshStored>, Long>>,
    private val ttlState: MutableState<Long>,
    private val timeState: MutableLongState,
    private val totalState: State<Long>,
) : Function2<Composer, Int, Unit> {
    /**
     * The captured values go first, then the composer and Int argument, matching
     * meshPayRequestSheetContent's parameter order.
     */
    override fun invoke(p1: Composer, p2: Int) = meshPayRequestSheetContent(
        scope, context, onDone, satsState, memoState, busyState, errorState,
        pickedState, ttlState, timeState, totalState, p1, p2
    )
}
