package org.pelrador

public interface AmountInterface {
    /**
     * The amount in satoshis.
     */
    fun `toSat`(): ULong

    companion object
}
