/*
 * Describes a peer by address, optional port and v2Transport flag, all passed to
 * Disposable.destroy on destroy.
 */
package org.pelrador

data class Peer (
    var address: IpAddress, 
    var port: kotlin.UShort?, 
    var v2Transport: kotlin.Boolean
) : Disposable {

    companion object {}

    override fun destroy() {
        Disposable.destroy(
            this.address, 
            this.port, 
            this.v2Transport
        )
    }
}
