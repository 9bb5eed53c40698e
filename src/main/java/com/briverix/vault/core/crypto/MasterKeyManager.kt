package com.briverix.vault.core.crypto

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Owns the vault-key lifecycle: creating, unwrapping, re-wrapping and
 * destroying the wrapped vault key.
 *
 * Key file layout:
 *
 * `keyfile.bin`:
 * ```
 *   magic            u32  0x42 42 4B 31 ("BBK1")
 *   formatVersion    u8   1
 *   kdfAlgorithm     u8   1 = PBKDF2-SHA512
 *   iterations       u32  BE
 *   saltLength       u32  BE
 *   salt             [saltLength]
 *   blobLength       u32  BE
 *   keystoreSeal     [blobLength]   // see AndroidKeystoreWrapper.seal
 *     iv(12) || AES-GCM(vaultKeyBytes) + tag
 * ```
 * The hardware seal is bound to the header via GCM AAD.
 */
class MasterKeyManager(
    private val keyFile: File,
    private val keystore: AndroidKeystoreWrapper,
) {

    constructor(context: Context) : this(
        keyFile = File(context.noBackupFilesDir, KEY_FILE_NAME),
        keystore = AndroidKeystoreWrapper(),
    )

    /**
     * A zero-length file counts as no vault, which is exactly what the truncate fallback in
     * destroy leaves behind.
     */
    val isInitialized: Boolean get() = keyFile.isFile && keyFile.length() > 0

    /**
     * Bootstrap: generates a fresh vault key + salt and persists it wrapped.
     * Returns the plaintext vault key for immediate session use — the caller
     * becomes responsible for wiping it.
     */
    fun createVault(password: CharArray): ByteArray {
        // This is checked before the try, so the cleanup below never deletes an existing key file.
        if (isInitialized) throw VaultKeyException.AlreadyInitialized()
        val vaultKey = KeyDerivation.randomBytes(32)
        val params = KdfParameters(
            algorithmId = KeyDerivation.ALGORITHM_PBKDF2_SHA512,
            iterations = KeyDerivation.DEFAULT_ITERATIONS,
            salt = KeyDerivation.newSalt(),
        )
        try {
            writeKeyFile(params, vaultKey, password)
            return vaultKey
        } catch (t: Throwable) {
            SecureBytes.wipe(vaultKey)
            keyFile.delete() // never leave a half-written file behind
            throw t
        }
    }

    /**
     * Adopts an existing vault key while issuing fresh KDF parameters and
     * re-wrapping the hardware layer for this device.
     */
    fun importVault(password: CharArray, databaseKey: ByteArray) {
        if (isInitialized) throw VaultKeyException.AlreadyInitialized()
        require(databaseKey.size == 32) { "Неверная длина ключа базы" }
        val params = KdfParameters(
            algorithmId = KeyDerivation.ALGORITHM_PBKDF2_SHA512,
            iterations = KeyDerivation.DEFAULT_ITERATIONS,
            salt = KeyDerivation.newSalt(),
        )
        // databaseKey is not wiped here; it remains the caller's to wipe.
        try { writeKeyFile(params, databaseKey, password) } catch (t: Throwable) {
            keyFile.delete() // never leave a half-written file behind
            throw t
        }
    }

    /** Unwraps the vault key with [password]. Caller wipes the result. */
    fun unlock(password: CharArray): ByteArray {
        val parsed = parseKeyFile(readKeyFileBytes())
        // The Keystore layer is opened before the KEK is derived, so a hardware failure is
        // reported without spending the PBKDF2 iterations.
        val openedLayer = try {
            keystore.unseal(parsed.sealedBlob, aad = parsed.header)
        } catch (e: GeneralSecurityException) {
            // Keystore-level failure is distinct from "wrong password": the
            // hardware key is unusable.
            throw VaultKeyException.HardwareKeyUnavailable(e)
        }
        return try {
            // An IllegalArgumentException from the parameter checks (unknown algorithm id, low
            // iteration count) is not caught below and reaches the caller unchanged.
            val kek = KeyDerivation.deriveKek(password, parsed.params.salt, parsed.params.iterations, parsed.params.algorithmId)
            try {
                aesGcmOpen(key = kek, blob = openedLayer)
            } finally {
                SecureBytes.wipe(kek)
            }
        } catch (e: AEADBadTagException) {
            throw VaultKeyException.InvalidMasterPassword()
        } catch (e: GeneralSecurityException) {
            // Any other crypto failure means a damaged or foreign key file.
            throw VaultKeyException.KeyFileCorrupted("Key unwrap failed", e)
        } finally {
            SecureBytes.wipe(openedLayer)
        }
    }

    /**
     * Re-wraps the SAME vault key under a new password. The vault contents are
     * untouched (they stay under the vault key), so no re-encryption of data.
     */
    fun changePassword(currentPassword: CharArray, newPassword: CharArray) {
        // Unlocking first proves the current password. A wrong one throws before the key file is
        // touched.
        val vaultKey = unlock(currentPassword)
        try {
            val newParams = KdfParameters(
                algorithmId = KeyDerivation.ALGORITHM_PBKDF2_SHA512,
                iterations = KeyDerivation.DEFAULT_ITERATIONS,
                salt = KeyDerivation.newSalt(),
            )
            writeKeyFile(newParams, vaultKey, newPassword, previous = keyFile.readBytes())
        } finally {
            SecureBytes.wipe(vaultKey)
        }
    }

    /** Destroys the Keystore key and the key file. Irreversible — by design. */
    fun destroy() {
        keystore.deleteKey()
        // The Keystore key goes first, so a key file that survives deletion can no longer be
        // unsealed.
        if (keyFile.exists() && !keyFile.delete()) {
            // Last resort: empty the file if it cannot be deleted.
            FileOutputStream(keyFile).use { it.channel.truncate(0L) }
        }
    }

    // --- file IO ----------------------------------------------------------

    /** [previous] is the key file of an existing vault, which a failure must leave openable. */
    private fun writeKeyFile(
        params: KdfParameters,
        vaultKey: ByteArray,
        password: CharArray,
        previous: ByteArray? = null,
    ) {
        // Parameter-check failures in deriveKek are IllegalArgumentException and pass through
        // uncaught.
        val kek = try {
            KeyDerivation.deriveKek(password, params.salt, params.iterations, params.algorithmId)
        } catch (e: GeneralSecurityException) {
            throw VaultKeyException.HardwareKeyUnavailable(e)
        }
        try {
            // Verify after writing: never keep a blob that has not been proven
            // openable. On failure, a new vault replaces the Keystore key with a
            // fresh one and retries once.
            if (!sealAndVerify(params, vaultKey, kek)) {
                // An existing vault's key file is sealed with the current Keystore key, so that key
                // stays and the previous key file is put back.
                if (previous != null) {
                    if (!keyFile.readBytes().contentEquals(previous)) atomicWrite(previous)
                    throw VaultKeyException.HardwareKeyUnavailable(null)
                }
                // The Keystore key is deleted before the single retry. A second failure removes
                // the key file and reports the hardware as unavailable.
                keystore.deleteKey()
                if (!sealAndVerify(params, vaultKey, kek)) {
                    keyFile.delete()
                    throw VaultKeyException.HardwareKeyUnavailable(null)
                }
            }
        } catch (e: GeneralSecurityException) {
            throw VaultKeyException.HardwareKeyUnavailable(e)
        } finally {
            SecureBytes.wipe(kek)
        }
    }

    private fun sealAndVerify(
        params: KdfParameters,
        vaultKey: ByteArray,
        kek: ByteArray,
    ): Boolean {
        val layerOne = try {
            aesGcmSeal(key = kek, plaintext = vaultKey)
        } catch (_: GeneralSecurityException) {
            return false
        }
        return try {
            val header = buildHeader(params)
            val sealedBlob = keystore.seal(layerOne, aad = header)
            // For a 16-byte salt the layout is a 30-byte header, then the 4-byte blob length, then
            // the sealed blob.
            val fileBytes = ByteBuffer.allocate(header.size + 4 + sealedBlob.size)
                .put(header)
                .putInt(sealedBlob.size)
                .put(sealedBlob)
                .array()
            atomicWrite(fileBytes)

            // Round-trip through the same parser + unseal a real unlock uses.
            val reread = parseKeyFile(keyFile.readBytes())
            val openedLayer = keystore.unseal(reread.sealedBlob, aad = reread.header)
            try {
                val opened = aesGcmOpen(key = kek, blob = openedLayer)
                try {
                    opened.contentEquals(vaultKey)
                } finally {
                    SecureBytes.wipe(opened)
                }
            } finally {
                SecureBytes.wipe(openedLayer)
            }
        } catch (_: GeneralSecurityException) {
            false
        } catch (_: IOException) {
            false
        } finally {
            SecureBytes.wipe(layerOne)
        }
    }

    /**
     * Write-to-temp-then-rename: the previous good key file survives until the
     * new one is fully on disk, and the rename is atomic on the same filesystem.
     */
    private fun atomicWrite(body: ByteArray) {
        keyFile.parentFile?.mkdirs()
        val temp = File(keyFile.parentFile, "${keyFile.name}.tmp")
        temp.outputStream().use { out ->
            out.write(body)
            out.flush()
            // This forces the bytes to storage before the rename makes them the live key file.
            out.fd.sync()
        }
        // A failed rename surfaces as an IOException, which sealAndVerify turns into false.
        if (!temp.renameTo(keyFile)) {
            temp.delete()
            throw IOException("Could not commit key file to ${keyFile.absolutePath}")
        }
    }

    private fun readKeyFileBytes(): ByteArray {
        if (!isInitialized) throw VaultKeyException.NotInitialized()
        return try {
            keyFile.readBytes()
        } catch (e: IOException) {
            throw VaultKeyException.KeyFileCorrupted("Key file unreadable", e)
        }
    }

    /** Everything before `blobLength` doubles as the hardware-seal AAD, so any
     *  tampering with KDF parameters, salt, or the wrapped blob is detected. */
    private fun buildHeader(params: KdfParameters): ByteArray =
        ByteBuffer.allocate(4 + 1 + 1 + 4 + 4 + params.salt.size)
            .putInt(MAGIC)
            .put(FORMAT_VERSION)
            .put(params.algorithmId)
            .putInt(params.iterations)
            .putInt(params.salt.size)
            .put(params.salt)
            .array()

    private class ParsedKeyFile(
        val params: KdfParameters,
        val header: ByteArray,
        val sealedBlob: ByteArray,
    )

    private fun parseKeyFile(raw: ByteArray): ParsedKeyFile {
        try {
            val buffer = ByteBuffer.wrap(raw)
            if (buffer.int != MAGIC) throw VaultKeyException.KeyFileCorrupted("Bad magic")
            val version = buffer.get()
            if (version != FORMAT_VERSION) {
                throw VaultKeyException.KeyFileCorrupted("Unsupported key file version $version")
            }
            val algorithmId = buffer.get()
            val iterations = buffer.int
            val saltLength = buffer.int
            // This bounds the salt allocation; 16 matches the KDF's minimum salt length.
            if (saltLength !in KeyDerivation.SALT_LENGTH_BYTES..MAX_SALT_BYTES) throw VaultKeyException.KeyFileCorrupted("Implausible salt length $saltLength")
            val salt = ByteArray(saltLength).also { buffer.get(it) }
            val headerEnd = buffer.position()
            // These are the raw bytes from offset 0 through the salt. They must match
            // buildHeader's output at seal time byte for byte, or the AAD check fails.
            val header = raw.copyOfRange(0, headerEnd)

            val blobLength = buffer.int
            // Checking against remaining() rejects an oversized length before any array is
            // allocated. Bytes after the blob are ignored.
            if (blobLength !in 1..MAX_BLOB_BYTES || blobLength > buffer.remaining()) {
                throw VaultKeyException.KeyFileCorrupted("Implausible blob length $blobLength")
            }
            val blob = ByteArray(blobLength).also { buffer.get(it) }

            return ParsedKeyFile(
                params = KdfParameters(algorithmId, iterations, salt),
                header = header,
                sealedBlob = blob,
            )
        } catch (e: BufferUnderflowException) {
            throw VaultKeyException.KeyFileCorrupted("Key file truncated", e)
        }
    }

    // --- software AES-GCM (password layer) --------------------------------

    private fun aesGcmSeal(key: ByteArray, plaintext: ByteArray): ByteArray {
        // Each seal gets a fresh 12-byte nonce. A 32-byte vault key yields 12 + 32 + 16 = 60
        // bytes.
        val nonce = KeyDerivation.randomBytes(12)
        val cipher = Cipher.getInstance(AES_GCM)
        val keySpec = javax.crypto.spec.SecretKeySpec(key, "AES")
        return try {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, GCMParameterSpec(GCM_TAG_BITS, nonce))
            nonce + cipher.doFinal(plaintext)
        } finally {
            // Try to zero the key copy held by the spec.
            keySpec.destroySafely()
        }
    }

    private fun aesGcmOpen(key: ByteArray, blob: ByteArray): ByteArray {
        // A 12-byte nonce plus a 16-byte tag is 28 bytes, so at least one ciphertext byte is
        // required.
        require(blob.size > 12 + GCM_TAG_BITS / 8) { "Truncated blob" }
        val cipher = Cipher.getInstance(AES_GCM)
        val keySpec = javax.crypto.spec.SecretKeySpec(key, "AES")
        return try {
            // The nonce is read back from the first 12 bytes that aesGcmSeal prepended.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, GCMParameterSpec(GCM_TAG_BITS, blob, 0, 12))
            cipher.doFinal(blob, 12, blob.size - 12)
        } finally {
            keySpec.destroySafely()
        }
    }

    // destroy() may be unsupported; any failure is ignored.
    private fun SecretKeySpec.destroySafely() {
        runCatching { destroy() }
    }

    // --- constants --------------------------------------------------------

    companion object {
        private const val KEY_FILE_NAME = "keyfile.bin"
        private const val MAGIC = 0x42424B31             // "BBK1"
        private const val FORMAT_VERSION: Byte = 1

        // Length ceilings on every parsed length field: a corrupted file must
        // fail cleanly as KeyFileCorrupted, never as an OutOfMemoryError.
        private const val MAX_SALT_BYTES = 64             // generator uses 16
        private const val MAX_BLOB_BYTES = 4 * 1024

        private const val AES_GCM = "AES/GCM/NoPadding"
        private const val GCM_TAG_BITS = 128
    }
}
