/*
 * Shows one card per entry in ModelCatalog.offers and sends download and cancel taps back to the
 * caller, which owns all download state. ModelCatalogList works out each row's flags from that
 * shared state and passes them to OfferRow. It marks a row installed when the offer's file name is
 * in installedNames, and downloading when downloadingId matches the offer's id. OfferRow then
 * picks one of three trailing controls. Only the row being downloaded shows a progress bar and
 * status hint. The only thing held here is remembered lambdas.
 */
package com.briverix.vault.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.briverix.vault.R
import com.briverix.vault.core.llm.ModelCatalog
import com.briverix.vault.core.llm.ModelOffer
import com.briverix.vault.ui.common.Hint
import com.briverix.vault.ui.theme.BlackboxPalette

/**
 * Glass list of the catalogued on-device models: title, specs, a short note,
 * and a Download action (or progress with a Cancel action while downloading).
 */
@Composable
internal fun ModelCatalogList(
    installedNames: List<String>,
    downloadingId: String?,
    progress: Int,
    downloaded: Long,
    onDownload: (ModelOffer) -> Unit,
    onCancel: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Rows appear in catalog order. Every row receives the same progress and downloaded
        // values, but only the row whose downloading flag is true reads them.
        ModelCatalog.offers.forEach { offer ->
            val installed = offer.fileName in installedNames
            // Download state comes only from downloadingId matching this offer, not from the progress
            // value.
            val downloading = downloadingId == offer.id
            // downloadingId names the one offer being downloaded, and null means idle, so while any
            // download runs every other row's Download button is disabled.
            val otherBusy = downloadingId != null && downloadingId != offer.id
            // Stable per-offer action so a progress tick does not churn the row.
            val handleDownload = remember(onDownload, offer) { { onDownload(offer) } }
            OfferRow(
                offer = offer,
                installed = installed,
                downloading = downloading,
                otherBusy = otherBusy,
                progress = progress,
                downloaded = downloaded,
                onDownload = handleDownload,
                onCancel = onCancel,
            )
            // This gap follows every row, including the last, so the list ends with 10dp of
            // trailing space.
            Spacer(Modifier.height(10.dp))
        }
    }
}

@Composable
private fun OfferRow(
    offer: ModelOffer,
    installed: Boolean,
    downloading: Boolean,
    otherBusy: Boolean,
    progress: Int,
    downloaded: Long,
    onDownload: () -> Unit,
    onCancel: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .background(BlackboxPalette.glassFillStrong, shape)
                .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The 1f weight makes the text column take all width left over, which keeps the
            // trailing control pinned to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = offer.title,
                    color = if (installed) BlackboxPalette.accentSoft else BlackboxPalette.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(2.dp))
                // The three arguments fill the model_specs placeholders in this order, so
                // reordering them here or in the resource changes what each slot shows.
                Text(
                    text = stringResource(R.string.model_specs, offer.parameters, offer.quant, offer.sizeMegabytes),
                    color = BlackboxPalette.textTertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.size(10.dp))
            // Downloading wins over installed. An installed offer that is being downloaded again
            // shows Cancel, not the installed mark. An offer that is neither installed nor
            // downloading falls to the Download button.
            if (installed && !downloading) {
                Text(
                    stringResource(R.string.model_installed_mark),
                    color = BlackboxPalette.accentSoft,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (downloading) {
                // Cancel calls the shared onCancel with no offer argument, so the caller decides
                // which download to stop from its own downloadingId.
                Button(
                    onClick = onCancel,
                    shape = RoundedCornerShape(10.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = BlackboxPalette.glassFill,
                            contentColor = BlackboxPalette.danger,
                        ),
                ) { cancelLabel() }
            } else {
                // This button is disabled while a different offer is downloading, so only one
                // download can be started at a time from this list.
                Button(
                    onClick = onDownload,
                    enabled = !otherBusy,
                    shape = RoundedCornerShape(10.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = BlackboxPalette.accent,
                            contentColor = Color.White,
                        ),
                ) { downloadLabel() }
            }
        }
        Spacer(Modifier.height(8.dp))
        Hint(offer.note)
        if (downloading) {
            Spacer(Modifier.height(10.dp))
            // Progress is read as a percentage, so 42 gives a fraction of 0.42f. The lambda is
            // rebuilt only when progress changes.
            val fraction = remember(progress) { { progress / 100f } }
            LinearProgressIndicator(
                progress = fraction,
                modifier = Modifier.fillMaxWidth(),
                color = BlackboxPalette.accent,
                trackColor = BlackboxPalette.glassFill,
            )
            Spacer(Modifier.height(6.dp))
            // The hint string takes the percent, the downloaded value and the offer's full size,
            // in that order, to match the model_downloading placeholders.
            Hint(stringResource(R.string.model_downloading, progress, downloaded, offer.sizeMegabytes))
        }
    }
}

/**
 * Keeps the Cancel button's text in its own composable, read from the model_stop string resource.
 */
@Composable
private fun cancelLabel() {
    Text(stringResource(R.string.model_stop))
}

/**
 * Keeps the Download button's text in its own composable, read from the model_download string
 * resource.
 */
@Composable
private fun downloadLabel() {
    Text(stringResource(R.string.model_download))
}
