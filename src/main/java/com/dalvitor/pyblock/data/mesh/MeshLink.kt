package com.dalvitor.pyblock.data.mesh

/** One direct radio link as [MeshEngine] sees it; [MeshBle] provides both of its roles. */
interface MeshLink {
    /** "p:" + address for links we dialed, "c:" + address for centrals connected to us. */
    val id: String

    /** Largest frame one write may carry; longer packets are fragmented to fit. */
    val writeLimit: Int

    /** Queues one whole frame; may be called from any thread. */
    fun send(data: ByteArray)

    /** Drops this link, e.g. when a fresher link to the same peer took over. */
    fun close()
}
