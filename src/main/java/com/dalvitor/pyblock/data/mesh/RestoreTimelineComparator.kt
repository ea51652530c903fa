package com.dalvitor.pyblock.data.mesh

/** Orders restored timeline messages by timestamp. */
internal class RestoreTimelineComparator : Comparator<MeshChatMessage> {
    /**
     * Same ordering as the append comparator; equal timestamps compare as 0.
     */
    override fun compare(o1: MeshChatMessage, o2: MeshChatMessage) =
        compareValues(o1.timestamp, o2.timestamp)
}
