package org.pelrador

public interface AddressInterface {
    /**
     * The output script that pays this address.
     */
    fun `scriptPubkey`(): Script

    companion object
}
