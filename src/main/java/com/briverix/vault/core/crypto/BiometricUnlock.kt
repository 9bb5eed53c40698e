/*
 * Keeps a database key on disk encrypted under an AES-256-GCM key in Android Keystore, and that
 * key can be used only after a strong biometric prompt. enable creates a fresh Keystore key, has
 * prompt authorize an encrypting Cipher, and writes the IV followed by the ciphertext to a file.
 * unlock reads that file, sets up a decrypting Cipher from the stored IV and has prompt authorize
 * it before decrypting. Both first check availability, and a missing, corrupt or invalidated key
 * leads to disable, which removes the file and the alias together.
 */
package com.briverix.vault.core.crypto

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Быстрый вход по биометрии. На диске лежит ключ БД, зашифрованный ключом, который
 * живёт в Android Keystore и отпускается только после распознавания биометрии
 * ([BiometricPrompt.CryptoObject]).
 */
class BiometricUnlock(context: Context) {

    private val appContext = context.applicationContext
    /**
     * noBackupFilesDir keeps the blob out of automatic backups; the blob is useless without this
     * device's Keystore key anyway.
     */
    private val blobFile = File(appContext.noBackupFilesDir, BLOB_NAME)
    /**
     * AndroidKeyStore has to be loaded with a null parameter before aliases can be queried or
     * deleted.
     */
    private val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    /** Устройство и ОС готовы принять биометрический ключ. */
    fun isAvailable(): Boolean =
        BiometricManager.from(appContext).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG,
        ) == BiometricManager.BIOMETRIC_SUCCESS

    /** Быстрый вход уже настроен на это устройство. */
    fun isEnrolled(): Boolean =
        blobFile.isFile && keyStore.containsAlias(ALIAS)

    /** Выключить быстрый вход и стереть биометрический ключ. */
    fun disable() {
        // The result of delete is ignored, so disabling when nothing is stored does nothing.
        blobFile.delete()
        if (keyStore.containsAlias(ALIAS)) {
            keyStore.deleteEntry(ALIAS)
        }
    }

    /**
     * Включить быстрый вход: создать новый ключ в Keystore, подтвердить биометрией
     * и сохранить ключ БД зашифрованным (IV, затем шифротекст).
     */
    suspend fun enable(activity: FragmentActivity, databaseKey: ByteArray) {
        requireAvailable()
        // Clearing first means createKey always builds a new key under the fixed alias, and no
        // stale blob outlives its key.
        disable()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // Keystore picks a random IV for GCM encryption at init, but the key can still not be used
        // by doFinal until the prompt succeeds.
        cipher.init(Cipher.ENCRYPT_MODE, createKey())
        val authorized = prompt(activity, cipher, enrolling = true)
        val encrypted = authorized.doFinal(databaseKey)
        // The layout is the 12-byte IV, then the ciphertext with the 16-byte tag appended; for
        // example, a 32-byte database key gives 12 + 32 + 16 = 60 bytes.
        blobFile.writeBytes(authorized.iv + encrypted)
    }

    /**
     * Отпереть сейф: Keystore отдаёт ключ только после успешной биометрии. При смене
     * набора отпечатков ключ инвалидируется, и быстрый вход выключается.
     */
    suspend fun unlock(activity: FragmentActivity): ByteArray {
        requireAvailable()
        if (!isEnrolled()) {
            throw BiometricUnlockException.NotEnrolled()
        }
        val blob = blobFile.readBytes()
        // A blob of 12 bytes or fewer has no ciphertext after the IV, so it is treated as corrupt
        // and the enrollment is discarded.
        if (blob.size <= IV_BYTES) {
            disable()
            throw BiometricUnlockException.Failed("Повреждённые данные быстрого входа")
        }
        // If the alias yields no SecretKey, the blob cannot be decrypted, so both are cleared and
        // NotEnrolled is reported.
        val key = keyStore.getKey(ALIAS, null) as? SecretKey
            ?: run {
                disable()
                throw BiometricUnlockException.NotEnrolled()
            }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        try {
            // The IV is read from the first 12 bytes of the blob. Init throws
            // KeyPermanentlyInvalidatedException after a biometric enrollment change, because the
            // key was created with setInvalidatedByBiometricEnrollment.
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(TAG_BITS, blob, 0, IV_BYTES),
            )
        } catch (e: KeyPermanentlyInvalidatedException) {
            disable()
            throw BiometricUnlockException.Invalidated()
        }
        val authorized = prompt(activity, cipher, enrolling = false)
        // Only the bytes after the IV are decrypted, and GCM checks the tag here, so a changed
        // blob fails in doFinal instead of returning wrong bytes.
        return authorized.doFinal(blob, IV_BYTES, blob.size - IV_BYTES)
    }

    private fun requireAvailable() {
        if (!isAvailable()) {
            throw BiometricUnlockException.Unavailable("Биометрия недоступна")
        }
    }

    private fun createKey(): SecretKey {
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE,
        )
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .apply {
                // On API 30 and later, a timeout of 0 with AUTH_BIOMETRIC_STRONG asks for a strong
                // biometric on every use; earlier versions rely on setUserAuthenticationRequired
                // alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    setUserAuthenticationParameters(
                        0,
                        KeyProperties.AUTH_BIOMETRIC_STRONG,
                    )
                }
            }
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    /**
     * Показывает BiometricPrompt с шифром в CryptoObject и возвращает авторизованный шифр.
     * Ключ Keystore доступен только после распознавания биометрии.
     */
    private suspend fun prompt(
        activity: FragmentActivity,
        cipher: Cipher,
        enrolling: Boolean,
    ): Cipher = suspendCancellableCoroutine { continuation ->
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                val authorized = result.cryptoObject?.cipher
                if (authorized != null) {
                    continuation.resume(authorized)
                } else {
                    continuation.resumeWithException(
                        BiometricUnlockException.Failed("Система не вернула ключ"),
                    )
                }
            }

            // onAuthenticationFailed is not overridden, so a rejected finger leaves the prompt
            // open and the coroutine waiting; only success or a terminal error resumes it.
            override fun onAuthenticationError(code: Int, message: CharSequence) {
                // User cancel, system cancel and the negative button all become Cancelled, so
                // choosing the password button reads as a cancellation, not a failure.
                val error = when (code) {
                    BiometricPrompt.ERROR_USER_CANCELED,
                    BiometricPrompt.ERROR_CANCELED,
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                    -> BiometricUnlockException.Cancelled()
                    else -> BiometricUnlockException.Failed(message.toString())
                }
                continuation.resumeWithException(error)
            }
        }
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            callback,
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(if (enrolling) "Включить быстрый вход" else "КРИПТОБАНК")
            .setSubtitle(
                if (enrolling) "Подтвердите, чтобы сохранить ключ под биометрией"
                else "Подтвердите, чтобы открыть сейф",
            )
            .setNegativeButtonText("Ввести пароль")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG,
            )
            .setConfirmationRequired(false)
            .build()
        prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
        // Cancelling the suspended caller also dismisses the system prompt instead of leaving it
        // on screen.
        continuation.invokeOnCancellation { prompt.cancelAuthentication() }
    }

    private companion object {
        const val ALIAS = "blackbox.vault.biometric.v1"

        const val ANDROID_KEYSTORE = "AndroidKeyStore"

        const val TRANSFORMATION = "AES/GCM/NoPadding"

        /**
         * This is the GCM IV length, and also the offset where the ciphertext starts in the blob.
         */
        const val IV_BYTES = 12

        /**
         * 128 bits means a 16-byte tag follows the ciphertext.
         */
        const val TAG_BITS = 128

        const val BLOB_NAME = "biometric.bin"
    }
}
