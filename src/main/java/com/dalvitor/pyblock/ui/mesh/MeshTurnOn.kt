/*
 * Pairs a start callback with a flag recording a denied state.
 */
package com.dalvitor.pyblock.ui.mesh

class MeshTurnOn(val start: () -> Unit, val denied: Boolean)
