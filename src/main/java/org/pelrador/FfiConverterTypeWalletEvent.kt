/*
 * Encodes the five kinds of WalletEvent as an Int tag from 1 to 5 followed by that kind's fields,
 * each handed to its own converter. read dispatches on the tag, write emits the same tag and
 * fields in the same order, and allocationSize adds the 4-byte tag to the field sizes so a buffer
 * can be sized before write runs. The three methods must change together, because a tag or field
 * order that differs between them makes read consume the wrong bytes.
 */
package org.pelrador

import java.nio.ByteBuffer

public object FfiConverterTypeWalletEvent : FfiConverterRustBuffer<WalletEvent>{
    override fun read(buf: ByteBuffer): WalletEvent {
        // getInt consumes the 4-byte tag, so each branch starts at its first field; a tag outside
        // 1 to 5, such as 0, throws RuntimeException without reading further.
        return when(buf.getInt()) {
            1 -> WalletEvent.ChainTipChanged(
                FfiConverterTypeBlockId.read(buf),
                FfiConverterTypeBlockId.read(buf),
                )
            // TxConfirmed carries a required block time and then an optional old one; the optional
            // converter decides how absence is encoded.
            2 -> WalletEvent.TxConfirmed(
                FfiConverterTypeTxid.read(buf),
                FfiConverterTypeTransaction.read(buf),
                FfiConverterTypeConfirmationBlockTime.read(buf),
                FfiConverterOptionalTypeConfirmationBlockTime.read(buf),
                )
            3 -> WalletEvent.TxUnconfirmed(
                FfiConverterTypeTxid.read(buf),
                FfiConverterTypeTransaction.read(buf),
                FfiConverterOptionalTypeConfirmationBlockTime.read(buf),
                )
            // Conflicts go through a sequence converter, so this variant's size grows with the
            // number of conflicts.
            4 -> WalletEvent.TxReplaced(
                FfiConverterTypeTxid.read(buf),
                FfiConverterTypeTransaction.read(buf),
                FfiConverterSequenceTypeConflict.read(buf),
                )
            5 -> WalletEvent.TxDropped(
                FfiConverterTypeTxid.read(buf),
                FfiConverterTypeTransaction.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Each branch mirrors one write branch; for TxDropped the total is 4 for the tag plus the txid
     * and transaction sizes.
     */
    override fun allocationSize(value: WalletEvent): ULong {
        // There is no else branch, so adding a WalletEvent subtype fails to compile here until a
        // size branch is written for it.
        return when(value) {
            is WalletEvent.ChainTipChanged -> {
                (
                    Int.SIZE_BYTES.toULong()
                    + FfiConverterTypeBlockId.allocationSize(value.oldTip)
                    + FfiConverterTypeBlockId.allocationSize(value.newTip)
                )
            }
            is WalletEvent.TxConfirmed -> {
                (
                    Int.SIZE_BYTES.toULong()
                    + FfiConverterTypeTxid.allocationSize(value.txid)
                    + FfiConverterTypeTransaction.allocationSize(value.tx)
                    + FfiConverterTypeConfirmationBlockTime.allocationSize(value.blockTime)
                    + FfiConverterOptionalTypeConfirmationBlockTime.allocationSize(value.oldBlockTime)
                )
            }
            is WalletEvent.TxUnconfirmed -> {
                (
                    Int.SIZE_BYTES.toULong()
                    + FfiConverterTypeTxid.allocationSize(value.txid)
                    + FfiConverterTypeTransaction.allocationSize(value.tx)
                    + FfiConverterOptionalTypeConfirmationBlockTime.allocationSize(value.oldBlockTime)
                )
            }
            is WalletEvent.TxReplaced -> {
                (
                    Int.SIZE_BYTES.toULong()
                    + FfiConverterTypeTxid.allocationSize(value.txid)
                    + FfiConverterTypeTransaction.allocationSize(value.tx)
                    + FfiConverterSequenceTypeConflict.allocationSize(value.conflicts)
                )
            }
            is WalletEvent.TxDropped -> {
                (
                    Int.SIZE_BYTES.toULong()
                    + FfiConverterTypeTxid.allocationSize(value.txid)
                    + FfiConverterTypeTransaction.allocationSize(value.tx)
                )
            }
        }
    }

    /**
     * The tag written here must equal the one read dispatches on; for example, TxReplaced is 4 in
     * both.
     */
    override fun write(value: WalletEvent, buf: ByteBuffer) {
        when(value) {
            is WalletEvent.ChainTipChanged -> {
                buf.putInt(1)
                FfiConverterTypeBlockId.write(value.oldTip, buf)
                FfiConverterTypeBlockId.write(value.newTip, buf)
                Unit
            }
            is WalletEvent.TxConfirmed -> {
                buf.putInt(2)
                FfiConverterTypeTxid.write(value.txid, buf)
                FfiConverterTypeTransaction.write(value.tx, buf)
                FfiConverterTypeConfirmationBlockTime.write(value.blockTime, buf)
                // oldBlockTime is written last, after blockTime, because read takes the optional
                // value after the required one.
                FfiConverterOptionalTypeConfirmationBlockTime.write(value.oldBlockTime, buf)
                Unit
            }
            is WalletEvent.TxUnconfirmed -> {
                buf.putInt(3)
                FfiConverterTypeTxid.write(value.txid, buf)
                FfiConverterTypeTransaction.write(value.tx, buf)
                FfiConverterOptionalTypeConfirmationBlockTime.write(value.oldBlockTime, buf)
                Unit
            }
            is WalletEvent.TxReplaced -> {
                buf.putInt(4)
                FfiConverterTypeTxid.write(value.txid, buf)
                FfiConverterTypeTransaction.write(value.tx, buf)
                FfiConverterSequenceTypeConflict.write(value.conflicts, buf)
                Unit
            }
            is WalletEvent.TxDropped -> {
                buf.putInt(5)
                FfiConverterTypeTxid.write(value.txid, buf)
                FfiConverterTypeTransaction.write(value.tx, buf)
                Unit
            }
        }
    }
}
