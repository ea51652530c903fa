/*
 * Derives the delivery mark shown for a direct message and rewrites delivery states inside
 * conversation maps keyed by string. mark prefers a live SendStatus over the stored Delivery,
 * while restored and withDelivery return new maps rather than changing the ones passed in.
 */
package com.dalvitor.pyblock.data.nostr

object DmDelivery {
    fun mark(m: DMMessage, status: SendStatus?): DeliveryMark {
        // Incoming messages, and any text DmFsReset.isAnyLine matches, never get a mark, whatever
        // the status.
        if (!m.mine || DmFsReset.isAnyLine(m.text)) return DeliveryMark.NONE
        return when (status) {
            SendStatus.FAILED -> DeliveryMark.FAILED
            SendStatus.SENDING -> DeliveryMark.SENDING
            SendStatus.RESENT -> DeliveryMark.RESENT
            SendStatus.SENT -> DeliveryMark.SENT
            // With no live status, the stored delivery decides, and a null delivery shows no mark.
            null -> when (m.delivery) {
                Delivery.OK -> DeliveryMark.SENT
                Delivery.FAILED -> DeliveryMark.FAILED
                Delivery.PENDING -> DeliveryMark.SENDING
                Delivery.MESH -> DeliveryMark.MESH
                null -> DeliveryMark.NONE
            }
        }
    }

    // Pending messages that are not in flight any more are marked failed.
    fun restored(
        convs: Map<String, List<DMMessage>>,
        inFlight: Set<String> = emptySet(),
    ): Map<String, List<DMMessage>> =
        convs.mapValues { (_, list) ->
            if (list.any { it.delivery == Delivery.PENDING && it.id !in inFlight })
                list.map { if (it.delivery == Delivery.PENDING && it.id !in inFlight) it.copy(delivery = Delivery.FAILED) else it }
            else list
        }

    /**
     * Returns null if the id is absent, belongs to an incoming message or already has d; only the
     * first conversation holding the id is changed.
     */
    fun withDelivery(convs: Map<String, List<DMMessage>>, id: String, d: Delivery): Map<String, List<DMMessage>>? {
        for ((k, list) in convs) {
            val i = list.indexOfFirst { it.id == id }
            if (i < 0) continue
            if (!list[i].mine || list[i].delivery == d) return null
            val l = list.toMutableList(); l[i] = list[i].copy(delivery = d)
            return convs + (k to l)
        }
        return null
    }

    /** Finds a message by id in the conversations, else among the held messages. */
    fun mine(convs: Map<String, List<DMMessage>>, held: List<DMMessage>, id: String): DMMessage? =
        convs.values.firstNotNullOfOrNull { list -> list.firstOrNull { it.id == id } }
            ?: held.firstOrNull { it.id == id }

    /**
     * For example, backfilling with sent false gives true, so the message is held.
     */
    fun holdForBackfill(backfilling: Boolean, sent: Boolean): Boolean = backfilling && !sent
}
