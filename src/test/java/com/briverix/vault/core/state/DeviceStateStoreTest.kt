/*
 * Checks that DeviceStateStore keeps its values in an encrypted file in noBackupFilesDir, which a
 * fresh instance can read back once the in-memory cache is dropped. The first test writes a plain
 * value and a lock delay, confirms the address is absent in the file's bytes, and reads both back
 * after forgetting the cache. The second corrupts the file's last byte and expects the store to
 * come up empty and remove the file.
 */
package com.briverix.vault.core.state

import com.briverix.vault.AppStateRule
import com.briverix.vault.appContext
import com.briverix.vault.core.security.AutoLockDelay
import com.briverix.vault.core.security.LockPolicy
import com.briverix.vault.forgetDeviceStateCache
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Device state: sealed by the Keystore wrapper on disk, read back by a later process. */
@RunWith(RobolectricTestRunner::class)
class DeviceStateStoreTest {

    @get:Rule
    val state = AppStateRule()

    /**
     * The file DeviceStateStore writes its state to.
     */
    private val file get() = File(appContext.noBackupFilesDir, "device-state.bin")

    @Test
    fun valuesAndTheLockDelayReadBackFromANewInstance() {
        DeviceStateStore(appContext).put("herald.address", "owner@example.com")
        LockPolicy(appContext).delay = AutoLockDelay.FIVE_MINUTES
        // ISO-8859-1 maps every byte to one char, so arbitrary bytes can be searched for the
        // address in plain text.
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("owner@example.com"))

        // Dropping the cache makes the next instance read the file, as a new process would.
        forgetDeviceStateCache()
        assertEquals("owner@example.com", DeviceStateStore(appContext).getString("herald.address"))
        assertEquals(AutoLockDelay.FIVE_MINUTES, LockPolicy(appContext).delay)
    }

    @Test
    fun aDamagedFileStartsOverEmpty() {
        DeviceStateStore(appContext).put("deadman.enabled", true)
        val bytes = file.readBytes()
        // Changing the last byte damages the sealed data, so reading it back fails.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1] + 1).toByte()
        file.writeBytes(bytes)

        forgetDeviceStateCache()
        assertNull(DeviceStateStore(appContext).getString("deadman.enabled"))
        // The damaged file is deleted as well as ignored.
        assertFalse(file.exists())
    }
}
