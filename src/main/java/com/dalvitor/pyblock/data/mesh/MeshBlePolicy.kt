package com.dalvitor.pyblock.data.mesh

/**
 * Pure decision helpers for [MeshBle]'s link management, unit-testable without a Bluetooth
 * adapter.
 */
object MeshBlePolicy {
    /** Largest ATT attribute value, 512 B. */
    const val MAX_ATT_VALUE = 512

    /** Outbound (central) links held at once. */
    const val MAX_CENTRAL_LINKS = 6
    /** Inbound GATT links we will hold open at once. */
    const val MAX_INBOUND_LINKS = 16
    /** Minimum discovery RSSI for connectivity; a phone without live links uses the lower
     *  [RSSI_MIN_ISOLATED] bar. */
    const val RSSI_MIN = -90
    /**
     * A phone with no live links accepts peers down to -100 dBm; with links the bar is -90.
     * Example: a peer at -95 passes rssiOk only when haveLinks is false, and 127 passes either
     * way.
     */
    const val RSSI_MIN_ISOLATED = -100

    /**
     * Whether a CCCD write should be treated as a successful notification subscription: the
     * descriptor must be FOUND, the write ACCEPTED and the status GATT_SUCCESS.
     */
    fun subscribed(cccdFound: Boolean, writeAccepted: Boolean, status: Int?): Boolean =
        cccdFound && writeAccepted && status == android.bluetooth.BluetoothGatt.GATT_SUCCESS

    /**
     * The largest single ATT write we may request on a link.
     *
     *  - MTU learned (`mtu > 0`) → `mtu − 3`, at least 20 B.
     *  - no MTU learned yet → [fallback], at least 20 B.
     *
     * Either way capped at [MAX_ATT_VALUE].
     */
    fun linkWriteLimit(mtu: Int, fallback: Int = 20): Int =
        minOf(MAX_ATT_VALUE, if (mtu > 0) maxOf(20, mtu - 3) else maxOf(20, fallback))

    /**
     * Whether another inbound GATT connection may be accepted, given the count of reserved
     * inbound slots (up server links plus pending inbound connections).
     */
    fun acceptInbound(current: Int): Boolean = current < MAX_INBOUND_LINKS

    /**
     * Whether a mesh device's RSSI clears the connectivity gate. `127` is Android's "RSSI
     * unavailable" value and always passes. A phone without live links uses the lower
     * [RSSI_MIN_ISOLATED] bar.
     */
    fun rssiOk(rssi: Int, haveLinks: Boolean): Boolean =
        rssi == 127 || rssi >= (if (haveLinks) RSSI_MIN else RSSI_MIN_ISOLATED)
}
