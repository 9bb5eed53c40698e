// Stand-in for Android's "AndroidKeyStore" JCA provider, for the Robolectric runs only (test
// class path). Robolectric has no such provider (KeyStoreException: AndroidKeyStore not found),
// so AndroidKeystoreWrapper and BiometricUnlock could not get their KeyStore or KeyGenerator.
// This one offers the two services they use: KeyStore "AndroidKeyStore" and an AES KeyGenerator
// initialised with a KeyGenParameterSpec. The keys are real AES keys held in memory (no secure
// hardware, no user authentication), usable with the JDK's own Cipher "AES/GCM/NoPadding".
// AndroidKeyStorePlugin installs a fresh provider before every test.
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * The provider: its keys live in [storedKeys] as long as the provider is installed, shared by every
 * KeyStore and KeyGenerator it hands out.
 */
class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Android Keystore stand-in for Robolectric") {

    private val storedKeys = ConcurrentHashMap<String, StoredKey>()

    init {
        putService(object : Service(this, "KeyStore", NAME, AndroidKeyStoreSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AndroidKeyStoreSpi(storedKeys)
        })
        putService(object : Service(this, "KeyGenerator", "AES", AesKeyGeneratorSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AesKeyGeneratorSpi(storedKeys)
        })
    }

    companion object {
        const val NAME = "AndroidKeyStore"
    }
}

/** A key with the time it was made, as the Keystore reports it. */
class StoredKey(val key: SecretKey, val created: Date)

/**
 * KeyStore "AndroidKeyStore": load(null), containsAlias, getKey, deleteEntry and what the
 * KeyStore class asks of every store. Keys come in only through [AesKeyGeneratorSpi].
 */
class AndroidKeyStoreSpi(private val entries: ConcurrentHashMap<String, StoredKey>) : KeyStoreSpi() {

    override fun engineLoad(stream: InputStream?, password: CharArray?) {
        // Like the real store, it is loaded with null only: there is no file to read it from.
        require(stream == null) { "AndroidKeyStore is loaded with null" }
    }

    override fun engineStore(stream: OutputStream?, password: CharArray?) {
        throw UnsupportedOperationException("AndroidKeyStore cannot be stored")
    }

    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key

    override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)

    override fun engineDeleteEntry(alias: String) {
        entries.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())

    override fun engineSize(): Int = entries.size

    override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)

    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created

    // The store holds secret keys only: no certificate is ever in it.
    override fun engineIsCertificateEntry(alias: String): Boolean = false

    override fun engineGetCertificate(alias: String): Certificate? = null

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        throw KeyStoreException("The stand-in takes keys from its KeyGenerator only")
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
        throw KeyStoreException("The stand-in takes keys from its KeyGenerator only")
    }

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
        throw KeyStoreException("The stand-in holds no certificates")
    }
}

/**
 * KeyGenerator "AES": initialised with a [KeyGenParameterSpec] (alias, key size, 256 bits unless
 * set); generateKey stores the new key under the alias, replacing one already there.
 */
class AesKeyGeneratorSpi(private val entries: ConcurrentHashMap<String, StoredKey>) : KeyGeneratorSpi() {

    private var spec: KeyGenParameterSpec? = null
    private var random: SecureRandom? = null

    override fun engineInit(random: SecureRandom?) {
        throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) {
        throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")
    }

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        if (params !is KeyGenParameterSpec) {
            throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
        }
        if (keyBits(params) !in AES_KEY_BITS) {
            throw InvalidAlgorithmParameterException("Unsupported AES key size: ${params.keySize}")
        }
        spec = params
        this.random = random
    }

    override fun engineGenerateKey(): SecretKey {
        val params = checkNotNull(spec) { "KeyGenerator not initialised" }
        val bytes = ByteArray(keyBits(params) / 8)
        (random ?: SecureRandom()).nextBytes(bytes)
        val key = SecretKeySpec(bytes, "AES")
        entries[params.keystoreAlias] = StoredKey(key, Date())
        return key
    }

    private fun keyBits(params: KeyGenParameterSpec): Int =
        if (params.keySize == -1) DEFAULT_KEY_BITS else params.keySize

    private companion object {
        const val DEFAULT_KEY_BITS = 256
        val AES_KEY_BITS = setOf(128, 192, 256)
    }
}
