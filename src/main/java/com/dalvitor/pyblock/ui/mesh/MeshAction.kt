package com.dalvitor.pyblock.ui.mesh

/**
 * An action entry: a label, optional destructive style, and the lambda it runs.
 */
data class MeshAction(val label: String, val destructive: Boolean = false, val run: () -> Unit)
