package org.pelrador

import java.nio.ByteBuffer

/**
 * An address of the wallet with its derivation index and keychain.
 */
data class AddressInfo (
    var `index`: UInt,
    var `address`: Address,
    var `keychain`: KeychainKind
) : Disposable {
    override fun destroy() {
        Disposable.destroy(
            this.`index`,
            this.`address`,
            this.`keychain`,
        )
    }

    companion object
}

public object FfiConverterTypeAddressInfo: FfiConverterRustBuffer<AddressInfo> {
    override fun read(buf: ByteBuffer): AddressInfo {
        return AddressInfo(
            FfiConverterUInt.read(buf),
            FfiConverterTypeAddress.read(buf),
            FfiConverterTypeKeychainKind.read(buf),
        )
    }

    override fun allocationSize(value: AddressInfo) = (
            FfiConverterUInt.allocationSize(value.`index`) +
            FfiConverterTypeAddress.allocationSize(value.`address`) +
            FfiConverterTypeKeychainKind.allocationSize(value.`keychain`)
    )

    override fun write(value: AddressInfo, buf: ByteBuffer) {
            FfiConverterUInt.write(value.`index`, buf)
            FfiConverterTypeAddress.write(value.`address`, buf)
            FfiConverterTypeKeychainKind.write(value.`keychain`, buf)
    }
}
