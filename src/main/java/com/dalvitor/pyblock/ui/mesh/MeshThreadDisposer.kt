/*
 * Effect result that clears the open thread by calling Mesh.openThread(null) when it is disposed.
 */
package com.dalvitor.pyblock.ui.mesh

import androidx.compose.runtime.DisposableEffectResult

import com.dalvitor.pyblock.data.mesh.Mesh

internal class MeshThreadDisposer : DisposableEffectResult {
    override fun dispose() {
        Mesh.openThread(null)
    }
}
