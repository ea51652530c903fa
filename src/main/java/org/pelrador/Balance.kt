/*
 * Holds six amounts that describe a wallet balance and copies them to and from a native buffer.
 * Every field goes through the same amount converter, so the buffer carries no tags or names and
 * position alone tells which amount is which. read, allocationSize and write must keep immature,
 * trustedPending, untrustedPending, confirmed, trustedSpendable and total in that order.
 */
package org.pelrador

import java.nio.ByteBuffer

/**
 * The wallet's balance, split by how final its coins are.
 */
data class Balance (
    var `immature`: Amount,
    var `trustedPending`: Amount,
    var `untrustedPending`: Amount,
    var `confirmed`: Amount,
    var `trustedSpendable`: Amount,
    var `total`: Amount
) : Disposable {
    /**
     * Hands all six amounts to Disposable.destroy in one call, so destroying the balance reaches
     * each field.
     */
    override fun destroy() {
        Disposable.destroy(
            this.`immature`,
            this.`trustedPending`,
            this.`untrustedPending`,
            this.`confirmed`,
            this.`trustedSpendable`,
            this.`total`,
        )
    }

    companion object
}

public object FfiConverterTypeBalance: FfiConverterRustBuffer<Balance> {
    override fun read(buf: ByteBuffer): Balance {
        // All six reads are identical, so a reordering here would still compile but would shift
        // amounts between fields, for example putting the confirmed amount into untrustedPending.
        return Balance(
            FfiConverterTypeAmount.read(buf),
            FfiConverterTypeAmount.read(buf),
            FfiConverterTypeAmount.read(buf),
            FfiConverterTypeAmount.read(buf),
            FfiConverterTypeAmount.read(buf),
            FfiConverterTypeAmount.read(buf),
        )
    }

    override fun allocationSize(value: Balance) = (
            FfiConverterTypeAmount.allocationSize(value.`immature`) +
            FfiConverterTypeAmount.allocationSize(value.`trustedPending`) +
            FfiConverterTypeAmount.allocationSize(value.`untrustedPending`) +
            FfiConverterTypeAmount.allocationSize(value.`confirmed`) +
            FfiConverterTypeAmount.allocationSize(value.`trustedSpendable`) +
            FfiConverterTypeAmount.allocationSize(value.`total`)
    )

    override fun write(value: Balance, buf: ByteBuffer) {
            FfiConverterTypeAmount.write(value.`immature`, buf)
            FfiConverterTypeAmount.write(value.`trustedPending`, buf)
            FfiConverterTypeAmount.write(value.`untrustedPending`, buf)
            FfiConverterTypeAmount.write(value.`confirmed`, buf)
            FfiConverterTypeAmount.write(value.`trustedSpendable`, buf)
            FfiConverterTypeAmount.write(value.`total`, buf)
    }
}
