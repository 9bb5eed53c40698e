/*
 * Builds the vault's services on demand for callers that pass a Context, without caching, so each
 * call returns new instances. The repository is the only product with a precondition: the database
 * must already be open, and the media importer inherits that requirement.
 */
package com.briverix.vault.ui

import android.content.Context
import com.briverix.vault.core.crypto.BiometricUnlock
import com.briverix.vault.core.deadman.DeadMansSwitch
import com.briverix.vault.core.deadman.ReleaseArchive
import com.briverix.vault.core.geo.GeoTagger
import com.briverix.vault.core.media.MediaImporter
import com.briverix.vault.core.security.LockPolicy
import com.briverix.vault.data.db.DatabaseProvider
import com.briverix.vault.data.repository.VaultRepository

/**
 * Композиция зависимостей (service locator).
 */
object AppContainer {
    fun vaultRepository(context: Context): VaultRepository {
        // Fails with IllegalStateException while DatabaseProvider has no open database, so callers
        // must unlock first.
        val db = DatabaseProvider.databaseOrNull() ?: error("Сейф заблокирован")
        // A fresh switch per repository; its recordSign is handed over as the repository's
        // life-sign callback.
        val dms = DeadMansSwitch(context)
        return VaultRepository(
            database = db,
            fileStore = DatabaseProvider.fileStore(context),
            onLifeSign = dms::recordSign,
            geoTagger = GeoTagger(context),
        )
    }

    /**
     * Builds a new repository each time, so it throws the same error when the vault is locked.
     */
    fun mediaImporter(context: Context): MediaImporter =
        MediaImporter(vaultRepository(context))

    fun lockPolicy(context: Context): LockPolicy =
        LockPolicy(context)

    fun biometricUnlock(context: Context): BiometricUnlock =
        BiometricUnlock(context)

    fun deadMansSwitch(context: Context): DeadMansSwitch =
        DeadMansSwitch(context)

    fun releaseArchive(context: Context): ReleaseArchive =
        ReleaseArchive(context)

    fun geoTagger(context: Context): GeoTagger =
        GeoTagger(context)
}
