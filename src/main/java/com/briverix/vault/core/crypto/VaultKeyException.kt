package com.briverix.vault.core.crypto

/**
 * Failure taxonomy for key management. [InvalidMasterPassword] is deliberately
 * distinct from [KeyFileCorrupted]: a wrong password only needs a new attempt,
 * whereas corruption means the key file cannot be opened.
 */
sealed class VaultKeyException(message: String, cause: Throwable? = null) : Exception(message, cause) {

    /** AES-GCM authentication failed while unwrapping: wrong master password. */
    class InvalidMasterPassword : VaultKeyException("Incorrect master password")

    /** The hardware Keystore key is unusable. */
    class HardwareKeyUnavailable(cause: Throwable?) :
        VaultKeyException("Hardware-bound key is unavailable", cause)

    /** The key file is structurally invalid or was tampered with. */
    class KeyFileCorrupted(message: String, cause: Throwable? = null) : VaultKeyException(message, cause)

    /** No key material exists; run the bootstrap / create-vault flow. */
    class NotInitialized : VaultKeyException("No vault exists on this device")

    /** A vault already exists; refusing to overwrite the stored key material. */
    class AlreadyInitialized : VaultKeyException("A vault already exists on this device")
}
