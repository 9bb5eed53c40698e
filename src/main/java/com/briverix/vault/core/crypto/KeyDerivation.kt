package com.briverix.vault.core.crypto

import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Password-based key derivation: the master password is never usable as a key
 * directly — it is stretched here, and the stretched result only ever becomes
 * a KEK (key-encryption key). The actual vault key sits wrapped on disk.
 *
 * The stored parameters record which algorithm (`algorithmId`) created the vault.
 */
object KeyDerivation {

    const val KEY_LENGTH_BYTES = 32           // 256-bit KEK for AES-256-GCM
    const val KEY_LENGTH_BITS = 256

    /** Default PBKDF2-SHA512 iteration count for new key files. */
    const val DEFAULT_ITERATIONS = 210_000

    /** Stored in the key file so the KDF can be negotiated/upgraded later. */
    const val ALGORITHM_PBKDF2_SHA512: Byte = 1

    const val SALT_LENGTH_BYTES = 16

    /**
     * One shared generator supplies every salt, vault key and GCM nonce in this package.
     */
    private val secureRandom = SecureRandom()

    fun newSalt(): ByteArray = randomBytes(SALT_LENGTH_BYTES)

    fun randomBytes(size: Int): ByteArray = ByteArray(size).also(secureRandom::nextBytes)

    /**
     * Derives a KEK from the master password.
     *
     * @param password master password as chars; the caller zeroes it afterwards.
     * @return 32-byte KEK. The caller MUST `SecureBytes.wipe` it when done.
     */
    fun deriveKek(
        password: CharArray,
        salt: ByteArray,
        iterations: Int = DEFAULT_ITERATIONS,
        algorithmId: Byte = ALGORITHM_PBKDF2_SHA512,
    ): ByteArray {
        // Only id 1 is accepted, so a key file carrying any other id fails here before any
        // derivation work starts.
        require(algorithmId == ALGORITHM_PBKDF2_SHA512) {
            "Unsupported KDF id $algorithmId; the vault was created by a newer build"
        }
        require(password.isNotEmpty()) { "Empty master password" }
        require(salt.size >= SALT_LENGTH_BYTES) { "Salt too short" }
        // This is enforced on read as well as on write: a key file whose stored count is below
        // 100,000 cannot be unlocked.
        require(iterations >= 100_000) { "Iteration count below policy minimum" } // below this we refuse to be used

        // The length argument is in bits.
        val spec = PBEKeySpec(password, salt, iterations, KEY_LENGTH_BITS)
        return try {
            SecretKeyFactory.getInstance(TRANSFORMATION).generateSecret(spec).encoded
        } finally {
            spec.clearPassword() // scrubs the PBEKeySpec-owned copy of the password
        }
    }

    private const val TRANSFORMATION = "PBKDF2WithHmacSHA512"
}
