/*
 * Binds fixed arguments to MeshCourier.dispatchOnWire, so the call can be passed around and run
 * later as a no-argument function.
 */
package com.dalvitor.pyblock.data.mesh

class MeshCourierDispatch(private val courier: MeshCourier, private val text: String,
                          private val count: Int, private val items: List<ByteArray>,
                          private val label: String) : () -> Unit {
    override fun invoke() = courier.dispatchOnWire(text, count, items, label)
}
