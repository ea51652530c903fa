/*
 * Declares the descriptor queries: address derivation at an index for a network, type, ID,
 * wildcard and multipath checks, weight, validation and splitting.
 */
package org.pelrador

interface DescriptorInterface {
    fun `deriveAddress`(`index`: kotlin.UInt, `network`: Network): Address

    fun `descType`(): DescriptorType

    /**
     * The returned DescriptorId holds a native handle, released by close or destroy.
     */
    fun `descriptorId`(): DescriptorId

    fun `hasWildcard`(): kotlin.Boolean

    fun `isMultipath`(): kotlin.Boolean

    fun `maxWeightToSatisfy`(): ULong

    fun `sanityCheck`()

    fun `toSingleDescriptors`(): List<Descriptor>

    fun `toStringWithSecret`(): kotlin.String

    companion object
}
