/*
 * Declares a Room database whose three abstract methods each return one DAO, while its companion
 * keeps the database file name and schema version as constants.
 */
package com.briverix.vault.data.db

import androidx.room.RoomDatabase
import com.briverix.vault.data.db.dao.EmergencyDao
import com.briverix.vault.data.db.dao.LifeSignDao
import com.briverix.vault.data.db.dao.VaultDao

abstract class BlackboxDatabase : RoomDatabase() {
    abstract fun vaultDao(): VaultDao
    abstract fun emergencyDao(): EmergencyDao
    abstract fun lifeSignDao(): LifeSignDao

    companion object {
        const val FILE_NAME = "blackbox.db"
        const val VERSION = 2
    }
}
