/*
 * Compose UI for viewing and editing one vault entry, driven by an EntryViewModel built for the
 * given entry id, whose entry, busy and pending-delete flows shape the layout. The form keeps
 * local copies of the stored fields. Saving hands those copies to the model, locks the fields and,
 * after a fixed delay, calls onBack. Import results flow from activity-result launchers into the
 * model. When the model publishes an IntentSender for deleting originals, an effect launches it
 * and the result callback reports back. Attachment tiles fetch their thumbnail bytes through the
 * model's suspend thumbnail function and decode them themselves.
 */
package com.briverix.vault.ui.entry

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.briverix.vault.R
import com.briverix.vault.core.security.SystemDialogGuard
import com.briverix.vault.data.db.entity.VaultAttachmentEntity
import com.briverix.vault.data.db.model.VaultEntryType
import com.briverix.vault.ui.theme.BlackboxPalette
import kotlinx.coroutines.delay

// Detail / edit screen for one entry: a back header with the entry title, editable
// fields for the entry's type with an explicit save (shown only while the form
// differs from the stored entry), then the camera / media import / file import
// action bar over a square grid of the entry's attachments, with a placeholder
// line when there are none.
//
// Every system dialog launched from here (media picker, document picker, the
// delete-confirmation intent) is bracketed by SystemDialogGuard.begin() before
// the launch and SystemDialogGuard.end() in the result callback.

private const val MAX_PICK = 10

/** How long the saved banner shows before navigating back. */
private const val SAVED_BANNER_MILLIS = 1100L

@Composable
fun EntryScreen(
    entryId: String,
    onBack: () -> Unit,
    onCapture: (String) -> Unit,
    onOpenPhoto: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The factory receives entryId so the model loads that entry; viewModel() returns the same
    // instance across recompositions for the current ViewModelStoreOwner.
    val model: EntryViewModel = viewModel(factory = EntryViewModel.factory(entryId))
    // entry is null until the model has loaded it, and every derived value below treats null as
    // "nothing loaded yet".
    val entry by model.entry.collectAsState()
    val busy by model.busy.collectAsState()
    val pendingDelete by model.pendingOriginalDelete.collectAsState()

    // Photo Picker: multi-select up to MAX_PICK images or videos.
    val pickMedia =
        rememberLauncherForActivityResult(
            ActivityResultContracts.PickMultipleVisualMedia(MAX_PICK),
        ) { uris ->
            SystemDialogGuard.end()
            // The Photo Picker hands back an empty list when the user cancels, and it is passed to
            // the model unchanged.
            model.importUris(uris)
        }

    // System document picker: one or more files of any type; originals are kept.
    val pickFiles =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            SystemDialogGuard.end()
            // Unlike the media import, this path passes offerOriginalDelete = false explicitly.
            model.importUris(uris, offerOriginalDelete = false)
        }

    // Confirmation dialog for deleting the originals; any outcome is reported back
    // to the view model.
    val deleteLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
            // The result code is ignored, so originalDeleteHandled runs whether the user confirmed
            // or cancelled the deletion.
            SystemDialogGuard.end()
            model.originalDeleteHandled()
        }
    // Keyed on the pending value, so a given IntentSender is launched once rather than on every
    // recomposition; a null value does nothing, and a new non-null value launches the dialog
    // again.
    LaunchedEffect(pendingDelete) {
        pendingDelete?.let {
            SystemDialogGuard.begin()
            deleteLauncher.launch(IntentSenderRequest.Builder(it).build())
        }
    }

    // Saved banner, then navigate back.
    var saved by remember(entryId) { mutableStateOf(false) }
    // When saved turns true, this waits SAVED_BANNER_MILLIS (1100 ms) and then navigates back. If
    // the screen leaves composition first, the effect's coroutine is cancelled and onBack is not
    // called from here.
    LaunchedEffect(saved) {
        if (saved) {
            delay(SAVED_BANNER_MILLIS)
            onBack()
        }
    }

    // Editable form state, re-seeded whenever the loaded entry id changes.
    val entity = entry?.entry
    // While entry is null the key is null and the field starts empty. When the entry arrives, the
    // key changes from null to its id, so the field is re-seeded with the stored value. Later
    // emissions of the same entry, such as after an attachment import, keep the key and therefore
    // keep the user's edits.
    var title by remember(entity?.id) { mutableStateOf(entity?.title ?: "") }
    var body by remember(entity?.id) { mutableStateOf(entity?.body ?: "") }
    var principal by remember(entity?.id) { mutableStateOf(entity?.principal ?: "") }
    var secret by remember(entity?.id) { mutableStateOf(entity?.secret ?: "") }
    var endpoint by remember(entity?.id) { mutableStateOf(entity?.endpoint ?: "") }

    val type = entity?.type
    // Only these two types show principal, secret and endpoint; for other types those fields stay
    // at their seeded values.
    val showCredentials = type == VaultEntryType.PASSWORD || type == VaultEntryType.SERVER_ACCESS
    // Stored nulls are compared as "", so a null body against an empty field is not a change. For
    // example, with a stored body of null and a field of "", dirty is false; typing "a" makes it
    // true. Hidden credential fields keep their seeded values, so they never make other types
    // dirty.
    val dirty =
        entity != null &&
            (
                title != entity.title ||
                    body != (entity.body ?: "") ||
                    principal != (entity.principal ?: "") ||
                    secret != (entity.secret ?: "") ||
                    endpoint != (entity.endpoint ?: "")
            )

    // The Box lets the saved banner be drawn centred over the column.
    Box(modifier.fillMaxSize()) {
        // The caller's modifier goes on the Box alone, so its padding or insets apply once.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(12.dp))

            // Back header with the entry name.
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = stringResource(R.string.common_back))
                }
                Spacer(Modifier.size(4.dp))
                // The header shows the stored title, not the one being edited, so edits appear
                // here only once the model emits an updated entry.
                Text(
                    text = entity?.title.orEmpty(),
                    color = BlackboxPalette.textPrimary,
                    maxLines = 1,
                    style = MaterialTheme.typography.headlineMedium,
                )
            }

            Spacer(Modifier.height(16.dp))

            // Editable fields — credential fields only for password and server-access entries.
            VaultField(title, { title = it }, stringResource(R.string.entry_field_title), readOnly = saved)
            Spacer(Modifier.height(8.dp))
            // Each field is read-only while saved is true, so nothing can be typed during the
            // banner delay.
            if (showCredentials) {
                VaultField(principal, { principal = it }, stringResource(R.string.entry_field_principal), readOnly = saved)
                Spacer(Modifier.height(8.dp))
                VaultField(secret, { secret = it }, stringResource(R.string.entry_field_secret), readOnly = saved)
                Spacer(Modifier.height(8.dp))
                VaultField(endpoint, { endpoint = it }, stringResource(R.string.entry_field_endpoint), readOnly = saved)
                Spacer(Modifier.height(8.dp))
            }
            // The body is multi-line with a fixed 120 dp height.
            VaultField(
                body,
                { body = it },
                stringResource(R.string.entry_field_body),
                singleLine = false,
                minHeight = 120,
                readOnly = saved,
            )

            Spacer(Modifier.height(12.dp))

            // Explicit save, shown only while the form differs from the stored entry.
            if (dirty && !saved) {
                // saved is set right after save is called, with no wait on any result from it;
                // this hides the button and starts the back-navigation effect.
                ActionButton(
                    label = stringResource(R.string.entry_save),
                    icon = { Icon(Icons.Outlined.Check, contentDescription = null) },
                    onClick = {
                        model.save(title, body, principal, secret, endpoint)
                        saved = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
            }

            // Action bar: camera, media import, file import.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The camera action only reports the entry id to the caller, which handles the
                // capture flow.
                ActionButton(
                    stringResource(R.string.entry_action_camera),
                    { Icon(Icons.Outlined.PhotoCamera, contentDescription = null) },
                    { onCapture(entryId) },
                    Modifier.weight(1f),
                )
                // The Photo Picker is limited to images and videos; MAX_PICK (10) caps the
                // selection.
                ActionButton(
                    stringResource(R.string.entry_action_import),
                    { Icon(Icons.Outlined.PhotoLibrary, contentDescription = null) },
                    {
                        SystemDialogGuard.begin()
                        pickMedia.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo),
                        )
                    },
                    Modifier.weight(1f),
                )
                ActionButton(
                    stringResource(R.string.entry_action_files),
                    { Icon(Icons.Outlined.AttachFile, contentDescription = null) },
                    {
                        SystemDialogGuard.begin()
                        pickFiles.launch(arrayOf("*/*"))
                    },
                    Modifier.weight(1f),
                )
            }

            // The progress bar follows the model's busy flow and sits between the action bar and
            // the attachments.
            if (busy) {
                Spacer(Modifier.height(12.dp))
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = BlackboxPalette.accent,
                    trackColor = BlackboxPalette.glassFill,
                )
            }

            Spacer(Modifier.height(18.dp))

            // A null entry and an entry with no attachments both show the placeholder text.
            val attachments = entry?.attachments.orEmpty()
            if (attachments.isEmpty()) {
                Text(
                    text = stringResource(R.string.entry_no_media),
                    color = BlackboxPalette.textTertiary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // Square attachment grid; tap opens the photo, the corner button removes it.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying items by attachment id lets each tile keep its loaded thumbnail when
                    // the list changes around it.
                    items(attachments, key = { it.id }) { attachment ->
                        AttachmentTile(
                            entity = attachment,
                            loadThumbnail = model::thumbnail,
                            onClick = { onOpenPhoto(attachment.id) },
                            onRemove = { model.detach(attachment) },
                        )
                    }
                }
            }
        }

        // Centered saved banner while waiting to navigate back.
        if (saved) {
            // The banner is aligned within the outer Box, so it overlays the column instead of
            // taking space in it.
            SavedBanner(Modifier.align(Alignment.Center))
        }
    }
}

/** Glass-styled outlined text field. */
@Composable
private fun VaultField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    singleLine: Boolean = true,
    minHeight: Int = 0,
    readOnly: Boolean = false,
) {
    val shape = RoundedCornerShape(14.dp)
    val colors =
        OutlinedTextFieldDefaults.colors(
            focusedContainerColor = BlackboxPalette.glassFill,
            unfocusedContainerColor = BlackboxPalette.glassFill,
            cursorColor = BlackboxPalette.accent,
            focusedBorderColor = BlackboxPalette.accent,
            unfocusedBorderColor = Color.Transparent,
        )
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().let { if (minHeight > 0) it.height(minHeight.dp) else it },
        readOnly = readOnly,
        placeholder = { Text(placeholder, color = BlackboxPalette.textTertiary) },
        singleLine = singleLine,
        shape = shape,
        colors = colors,
    )
}

/** Glass action-bar button. */
@Composable
private fun ActionButton(
    label: String,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(14.dp)
    val colors =
        ButtonDefaults.buttonColors(
            containerColor = BlackboxPalette.glassFillStrong,
            contentColor = BlackboxPalette.textPrimary,
        )
    // The caller's modifier is applied first, then a fixed 48 dp height, so weighted buttons in
    // the action bar share width but not height.
    Button(onClick = onClick, modifier = modifier.height(48.dp), shape = shape, colors = colors) {
        icon()
        Spacer(Modifier.size(8.dp))
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Bordered bubble shown after a save. */
@Composable
private fun SavedBanner(modifier: Modifier = Modifier) {
    // The accent border is drawn at 60% alpha over the strong glass fill.
    val shape = RoundedCornerShape(18.dp)
    Box(
        modifier
            .background(BlackboxPalette.glassFillStrong, shape)
            .border(1.dp, BlackboxPalette.accent.copy(alpha = 0.6f), shape)
            .padding(horizontal = 28.dp, vertical = 18.dp),
    ) {
        Text(
            text = stringResource(R.string.entry_saved),
            color = BlackboxPalette.textPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/**
 * One attachment thumbnail, loaded and decoded asynchronously. Tapping opens it;
 * the remove button is an overlay in the top-end corner.
 */
@Composable
internal fun AttachmentTile(
    entity: VaultAttachmentEntity,
    loadThumbnail: suspend (VaultAttachmentEntity) -> ByteArray?,
    onClick: () -> Unit,
    onRemove: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    // Keyed on the attachment id so a reused grid slot restarts the loader; a failed
    // load or an undecodable image leaves no thumbnail.
    val thumbnail by produceState<ImageBitmap?>(null, entity.id) {
        // The load runs inside the produceState coroutine, which is cancelled when the tile leaves
        // composition. Decoding happens in that same coroutine once the bytes arrive, and the
        // value stays null until both steps succeed.
        value = runCatching { loadThumbnail(entity) }.getOrNull()
            ?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
    }
    // aspectRatio(1f) makes each tile as tall as its grid column is wide, and clip keeps the
    // cropped image inside the rounded shape.
    Box(
        Modifier
            .aspectRatio(1f)
            .clip(shape)
            .background(BlackboxPalette.glassFill, shape)
            .border(1.dp, BlackboxPalette.glassStroke, shape)
            .clickable(onClick = onClick),
    ) {
        thumbnail?.let {
            Image(
                bitmap = it,
                contentDescription = entity.displayName,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // Videos are detected by MIME prefix alone. The play icon is drawn over whatever thumbnail
        // loaded, or over the empty tile if none did.
        if (entity.mimeType.startsWith("video/")) {
            Icon(
                imageVector = Icons.Outlined.PlayCircle,
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center).size(34.dp),
                tint = Color.White.copy(alpha = 0.9f),
            )
        }
        // Declared after the image and icon so it draws on top in the corner. Its own click
        // handler takes the tap, so removing does not also open the attachment.
        IconButton(
            onClick = onRemove,
            modifier = Modifier.align(Alignment.TopEnd),
        ) {
            Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.entry_delete_attachment))
        }
    }
}
