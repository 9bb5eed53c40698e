package com.briverix.vault.core.state

import android.content.Context
import com.briverix.vault.core.crypto.AndroidKeystoreWrapper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStoreException
import java.util.Properties

/**
 * Единое зашифрованное хранилище локального состояния устройства.
 *
 * Хранение: один файл [FILE_NAME] в `noBackupFilesDir`, набор ключ=значение ([Properties]),
 * зашифрованный ключом Android Keystore ([KEY_ALIAS]).
 *
 * При повреждении/смене ключа файл сбрасывается — состояние пересоздаётся по умолчанию.
 */
class DeviceStateStore(context: Context) {

    private val file = File(context.applicationContext.noBackupFilesDir, FILE_NAME)
    private val keystore = AndroidKeystoreWrapper(KEY_ALIAS)

    /** Все сохранённые значения. Кэш в памяти — зашифрованный файл читается с диска один раз. */
    fun load(): Properties = synchronized(LOCK) {
        // Callers get a copy; changing it leaves the cache untouched until it is passed to save.
        Properties().apply { putAll(cached()) }
    }

    /** Заменяет все значения единым зашифрованным снимком. */
    fun save(properties: Properties) {
        synchronized(LOCK) {
            val copy = Properties().apply { putAll(properties) }
            writeToDisk(copy)
            // The cache is replaced only after the disk write succeeds, so a failed write keeps
            // the previous state.
            cache = copy
        }
    }

    /**
     * Читает состояние, применяет [block] и сохраняет весь результат одним зашифрованным
     * снимком.
     */
    fun edit(block: (Properties) -> Unit) {
        synchronized(LOCK) {
            val updated = Properties().apply { putAll(cached()) }
            // If block throws, neither the file nor the cache changes.
            block(updated)
            writeToDisk(updated)
            cache = updated
        }
    }

    fun getString(key: String): String? = synchronized(LOCK) { cached().getProperty(key) }

    fun getLong(key: String, fallback: Long): Long =
        getString(key)?.toLongOrNull() ?: fallback

    fun getInt(key: String, fallback: Int): Int =
        getString(key)?.toIntOrNull() ?: fallback

    /**
     * Only exact "true" or "false" parse; anything else yields the fallback.
     */
    fun getBoolean(key: String, fallback: Boolean): Boolean =
        getString(key)?.toBooleanStrictOrNull() ?: fallback

    fun put(key: String, value: String) = edit { it.setProperty(key, value) }

    fun put(key: String, value: Long) = edit { it.setProperty(key, value.toString()) }

    fun put(key: String, value: Int) = edit { it.setProperty(key, value.toString()) }

    fun put(key: String, value: Boolean) = edit { it.setProperty(key, value.toString()) }

    fun remove(key: String) = edit { it.remove(key) }

    /**
     * Уничтожает зашифрованное хранилище и ключ Keystore — полный локальный снос.
     * После вызова состояние пересоздаётся по умолчанию при следующем обращении.
     */
    @Throws(KeyStoreException::class)
    fun destroy() = synchronized(LOCK) {
        file.delete()
        keystore.deleteKey()
        // An empty cache, not null, keeps the next read from touching disk.
        cache = Properties()
    }

    private fun cached(): Properties {
        var current = cache
        if (current == null) {
            current = readFromDisk()
            cache = current
        }
        return current
    }

    private fun readFromDisk(): Properties {
        // No file yet means empty state, so every getter returns its fallback.
        if (!file.isFile) return Properties()
        return try {
            val plain = keystore.unseal(file.readBytes(), AAD)
            Properties().apply { load(ByteArrayInputStream(plain)) }
        } catch (e: GeneralSecurityException) {
            // Файл повреждён или зашит другим ключом — сбрасываем, чтобы не застрять навсегда.
            file.delete()
            Properties()
        } catch (e: IOException) {
            file.delete()
            Properties()
        }
    }

    private fun writeToDisk(properties: Properties) {
        val plain = ByteArrayOutputStream().use { baos ->
            properties.store(baos, null)
            baos.toByteArray()
        }
        val sealed = keystore.seal(plain, AAD)
        // Writing a sibling temp file and then renaming it keeps a crash from leaving a
        // half-written state file.
        val temporary = File(file.parentFile, "$FILE_NAME.tmp")
        temporary.writeBytes(sealed)
        if (!temporary.renameTo(file)) {
            temporary.delete()
            throw IOException("Не удалось записать состояние устройства")
        }
    }

    private companion object {
        const val FILE_NAME = "device-state.bin"
        const val KEY_ALIAS = "blackbox.state.v1"
        val AAD = "blackbox.device-state.v1".toByteArray(Charsets.UTF_8)
        val LOCK = Any()

        /**
         * Cache and LOCK live in the companion, so every DeviceStateStore instance in the process
         * shares one state and one lock.
         */
        @Volatile
        var cache: Properties? = null
    }
}
