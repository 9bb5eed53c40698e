/*
 * Checks that a new vault entry records a location fix only after GeoTagger is enabled. The vault
 * is opened through the UI, and then coarse location is granted and the network provider enabled
 * on the shadowed LocationManager. Each entry is created on an IO coroutine, while the test thread
 * keeps feeding the same fix until creation completes. The stored entity is then read back from
 * the DAO and compared.
 */
package com.briverix.vault.core.geo

import android.Manifest
import android.location.Location
import android.location.LocationManager
import com.briverix.vault.AppStateRule
import com.briverix.vault.MainActivity
import com.briverix.vault.appContext
import com.briverix.vault.data.db.DatabaseProvider
import com.briverix.vault.data.db.entity.VaultEntryEntity
import com.briverix.vault.data.db.model.VaultEntryType
import com.briverix.vault.data.db.model.VaultLayer
import com.briverix.vault.mainActivityRule
import com.briverix.vault.openVault
import com.briverix.vault.ui.AppContainer
import com.briverix.vault.waitUntilTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GeoTaggerTest {

    private val compose = mainActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStateRule()).around(compose)

    @Test
    fun newEntriesCarryTheFixOnlyWhileGeotaggingIsOn() {
        compose.mainClock.autoAdvance = false
        compose.openVault()
        // The permission and the provider are set up after the vault is open, and before any entry
        // is created.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(appContext.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // A network fix with 25 m accuracy, stamped with the current time, so that it is a recent
        // fix.
        val fix = Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 59.9386
            longitude = 30.3141
            accuracy = 25f
            time = System.currentTimeMillis()
        }
        val dao = DatabaseProvider.requireDatabase().vaultDao()
        // The fix comes on the main thread, which runs on while the entry is made in the background.
        fun newEntry(): VaultEntryEntity {
            // The entry is made on an IO thread so that the test thread stays free to simulate
            // fixes while creation waits.
            val created = CoroutineScope(Dispatchers.IO).async {
                AppContainer.vaultRepository(appContext).createEntry(VaultLayer.UTILITY, VaultEntryType.NOTE, "Здесь")
            }
            // Every poll delivers the fix again, so a location request made at any point during
            // creation receives one.
            compose.waitUntilTrue("the new entry") {
                locations.simulateLocation(fix)
                created.isCompleted
            }
            // The deferred has already completed, so await returns its id at once.
            return runBlocking { dao.getEntry(created.await())!! }
        }

        // Before geotagging is turned on, the entry has no location.
        assertFalse(newEntry().hasLocation)
        GeoTagger(appContext).enabled = true
        val tagged = newEntry()
        // Comparing a list reports latitude and longitude together in one failure message.
        assertEquals(listOf(59.9386, 30.3141), listOf(tagged.latitude, tagged.longitude))
        assertEquals(25f, tagged.locationAccuracyMeters)
    }
}
