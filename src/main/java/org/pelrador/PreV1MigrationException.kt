/*
 * Lists the reasons a migration of an older wallet can fail, each carrying at most one string. The
 * message shows that string as "name=value", and is empty for SqliteOnly. The ErrorHandler
 * companion lets failing Rust calls lift their error buffer into one of these subclasses.
 */
package org.pelrador

/**
 * Why a wallet made before bdk 1.0 could not be migrated.
 */
sealed class PreV1MigrationException: kotlin.Exception() {
    /**
     * Has no fields, so its message is the empty string.
     */
    class SqliteOnly(
    ) : PreV1MigrationException() {
        override val message
            get() = ""
    }

    class Sqlite(
        val `errorMessage`: String,
    ) : PreV1MigrationException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    class InvalidKeychain(
        val `keychain`: String,
    ) : PreV1MigrationException() {
        override val message
            get() = "keychain=${ `keychain` }"
    }

    class InvalidChecksum(
        val `errorMessage`: String,
    ) : PreV1MigrationException() {
        override val message
            get() = "errorMessage=${ `errorMessage` }"
    }

    /**
     * Lifting delegates to FfiConverterTypePreV1MigrationError, so that converter defines the
     * buffer layout.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<PreV1MigrationException> {
        override fun lift(error_buf: RustBuffer.ByValue): PreV1MigrationException = FfiConverterTypePreV1MigrationError.lift(error_buf)
    }
}

