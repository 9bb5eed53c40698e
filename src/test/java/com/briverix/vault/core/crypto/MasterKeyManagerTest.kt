package com.briverix.vault.core.crypto

import com.briverix.vault.appContext
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wrapped vault key on disk, sealed by the Keystore stand-in. */
@RunWith(RobolectricTestRunner::class)
class MasterKeyManagerTest {

    @Test
    fun aFailedPasswordChangeLeavesTheVaultOpenWithTheOldPassword() {
        val manager = MasterKeyManager(appContext)
        val key = manager.createVault("old password".toCharArray())
        // A folder where the new key file is first written makes that write fail.
        File(appContext.noBackupFilesDir, "keyfile.bin.tmp").mkdirs()
        assertThrows(VaultKeyException.HardwareKeyUnavailable::class.java) {
            manager.changePassword("old password".toCharArray(), "new password".toCharArray())
        }
        assertArrayEquals(key, manager.unlock("old password".toCharArray()))
    }
}
