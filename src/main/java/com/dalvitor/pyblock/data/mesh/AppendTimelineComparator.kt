package com.dalvitor.pyblock.data.mesh

/** Orders timeline messages by timestamp on the append path. */
internal class AppendTimelineComparator : Comparator<MeshChatMessage> {
    /**
     * Equal timestamps compare as 0, so the sort decides their order.
     */
    override fun compare(o1: MeshChatMessage, o2: MeshChatMessage) =
        compareValues(o1.timestamp, o2.timestamp)
}
