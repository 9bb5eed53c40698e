/*
 * Checks the settings screen's on-device models card against ModelCatalog and ModelStore: the six
 * catalog offers with their specs, a download that stops and later resumes, installing a picked
 * file, and choosing or deleting the active model. Each test writes model files into the app's llm
 * folder before opening settings, so the card lists them from its first frame. The download test
 * serves weights from a local ModelServer. It holds that server at a byte offset to catch the card
 * mid-download, and reads back the Range headers the server received.
 */
package com.briverix.vault.ui.settings

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.briverix.vault.AppStateRule
import com.briverix.vault.MainActivity
import com.briverix.vault.R
import com.briverix.vault.appContext
import com.briverix.vault.core.llm.ModelCatalog
import com.briverix.vault.core.llm.ModelStore
import com.briverix.vault.mainActivityRule
import com.briverix.vault.text
import com.briverix.vault.waitFor
import java.io.File
import java.util.Random
import modelserver.ModelServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The on-device models card of the settings screen: catalog, download, install, choice. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class ModelSettingsTest {

    private val compose = mainActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStateRule()).around(compose)

    /**
     * This is a getter that creates filesDir/llm on each access, so tests can write model files
     * before the screen has touched the folder.
     */
    private val models get() = File(appContext.filesDir, "llm").apply { mkdirs() }

    @Before
    fun manualClock() {
        // Frames advance only when the test moves the clock.
        compose.mainClock.autoAdvance = false
    }

    @Test
    fun catalogListsTheSixOffersWithTheirSpecsAndMarksTheInstalledOne() {
        val installed = ModelCatalog.offers[3]
        // A 1 KiB file under the fourth offer's name is enough for the card to mark that offer as
        // installed.
        models.resolve(installed.fileName).writeBytes(ByteArray(1024))
        compose.openSettings()
        assertEquals(6, ModelCatalog.offers.size)
        for (offer in ModelCatalog.offers) {
            compose.onNodeWithText(offer.title).assertExists()
            compose.onNodeWithText(text(R.string.model_specs, offer.parameters, offer.quant, offer.sizeMegabytes)).assertExists()
        }
        compose.onAllNodesWithText(text(R.string.model_installed_mark)).assertCountEquals(1)
        // Six offers minus the one installed leaves five download buttons.
        compose.onAllNodesWithText(text(R.string.model_download)).assertCountEquals(5)
    }

    @Test
    fun downloadShowsProgressStopsOnCancelAndResumesFromThePartFile() {
        // The file holds 5 MiB (5 shl 20 bytes) of seeded random bytes, so a resumed download that
        // joins the parts at the wrong offset fails the byte comparison.
        val weights = pickedFile("weights.gguf").apply { writeBytes(ByteArray(5 shl 20).also(Random(7)::nextBytes)) }
        ModelServer(weights).use { server ->
            val offer = ModelCatalog.offers[0].copy(url = server.url, sizeBytes = weights.length())
            val part = models.resolve(offer.fileName + ".part")
            compose.openSettings()
            val model = compose.activity.settingsModel()

            // The server stops sending at 3 MiB, which keeps the download in progress while the
            // card is checked.
            server.holdAt = 3L shl 20
            compose.runOnUiThread { model.downloadModel(offer) }
            // The progress line is formatted with the catalog's own megabyte size, not the test
            // copy's.
            compose.waitFor(hasText(text(R.string.model_downloading, 40, 2L, ModelCatalog.offers[0].sizeMegabytes)))
            compose.onNodeWithText(text(R.string.model_stop)).performClick()
            // Releasing the server lets the held response end after the stop.
            server.release()
            compose.waitFor(hasText("Загрузка остановлена"))
            // After a stop the card deletes its .part file.
            compose.settleUntil("the .part dropped") { !part.exists() }

            // An interrupted download leaves its .part behind; the next one goes on from there.
            part.writeBytes(weights.readBytes().copyOf(1 shl 20))
            compose.runOnUiThread { model.downloadModel(offer) }
            compose.waitFor(hasText(text(R.string.settings_model_installed)))
            // The first request carried no Range header, and the resumed one asked from byte
            // 1,048,576 onward.
            assertEquals(listOf(null, "bytes=${1 shl 20}-"), server.ranges)
            assertArrayEquals(weights.readBytes(), models.resolve(offer.fileName).readBytes())
            compose.onNodeWithText(offer.fileName, substring = true).assertExists()
            // The active line shows 5, the megabyte size of the installed 5 MiB file.
            compose.onNodeWithText(text(R.string.model_active, 5L)).assertExists()
            compose.onNodeWithText(text(R.string.model_installed_mark)).assertExists()
        }
    }

    @Test
    fun aPickedGgufIsInstalledAnyOtherFileIsRefusedAndTheActiveOneCanBeChosenAndDeleted() {
        PickedFiles.install()
        pickedFile("notes.txt").writeText("не модель")
        // A 3 MiB file is picked while a 4 MiB model is already installed, so the active line
        // tells the two apart by size.
        pickedFile("small.gguf").writeBytes(ByteArray(3 shl 20))
        models.resolve("large.gguf").writeBytes(ByteArray(4 shl 20))
        compose.openSettings()
        val install = text(R.string.settings_model_install)

        compose.onNodeWithText(install).performClick()
        compose.activity.answerPicker(PickedFiles.uri("notes.txt"))
        compose.waitFor(hasText("Нужен файл .gguf"))
        // The refused text file leaves the installed list as it was.
        assertEquals(listOf("large.gguf"), ModelStore(appContext).installed().map { it.name })

        compose.onNodeWithText(install).performClick()
        compose.activity.answerPicker(PickedFiles.uri("small.gguf"))
        compose.waitFor(hasText(text(R.string.settings_model_installed)))
        // The newly installed 3 MiB model becomes the active one.
        compose.onNodeWithText(text(R.string.model_active, 3L)).assertExists()

        compose.onNodeWithText("large.gguf", substring = true).performClick()
        // Clicking the large model's row makes it active, shown as 4.
        compose.waitFor(hasText(text(R.string.model_active, 4L)))
        assertEquals("large.gguf", ModelStore(appContext).active()?.name)

        // The list runs largest first: the first delete button is large.gguf's.
        compose.onAllNodes(hasContentDescription(text(R.string.settings_model_remove)))[0].performClick()
        // Deleting the active model leaves the 3 MiB one active.
        compose.waitFor(hasText(text(R.string.model_active, 3L)))
        assertEquals(listOf("small.gguf"), ModelStore(appContext).installed().map { it.name })
    }
}
