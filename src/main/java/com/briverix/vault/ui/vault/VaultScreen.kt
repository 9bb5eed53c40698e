/*
 * Builds the vault screen in Compose. It collects the layer, entries, query, exporting flag and
 * message from VaultViewModel and sends each user action back to the view model or out through the
 * navigation callbacks. Selection is local state shared by three parts: a snapshot list of entry
 * ids used by the selection bar, every row and the export flow. Exporting needs this order: the
 * selection bar opens the passphrase dialog, confirming starts the system create-document picker
 * inside SystemDialogGuard, and the picker result passes the uri, passphrase and selected ids to
 * the view model. The private helpers below map quick actions and entry types to titles, types and
 * icons.
 */
package com.briverix.vault.ui.vault

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.SelfImprovement
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.briverix.vault.R
import com.briverix.vault.core.evacuation.ExportScope
import com.briverix.vault.core.evacuation.VaultContainer
import com.briverix.vault.core.security.SystemDialogGuard
import com.briverix.vault.data.db.entity.VaultEntryEntity
import com.briverix.vault.data.db.model.VaultEntryType
import com.briverix.vault.data.db.model.VaultLayer
import com.briverix.vault.ui.common.SecretField
import com.briverix.vault.ui.common.SegmentedControl
import com.briverix.vault.ui.theme.BlackboxPalette
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Formats as day.month.year hour:minute in the device zone. The zone is required because an
 * Instant has no calendar fields without one. It is read once, when this top-level value is first
 * initialized. For example, an instant at 21:30 UTC prints as 00:30 of the following day on a
 * device set to UTC+3.
 */
private val TIMESTAMP = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
    .withZone(ZoneId.systemDefault())

/**
 * The vault screen: quick-capture actions, the two entry layers, search,
 * and header shortcuts to the emergency, dead man's switch and settings
 * screens. Multi-selection swaps in a batch-export bar that writes a
 * passphrase-protected container.
 */
@Composable
fun VaultScreen(
    onOpenEntry: (String) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenEmergency: () -> Unit,
    onOpenDeadMans: () -> Unit,
    onQuickAction: (QuickAction, String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: VaultViewModel = viewModel(),
) {
    // collectAsState turns each view-model flow into Compose state, so a new emission recomposes
    // only the readers of that value.
    val layer by viewModel.layer.collectAsState()
    val entries by viewModel.entries.collectAsState()
    val query by viewModel.query.collectAsState()
    val listState = rememberLazyListState()

    // When true, tapping a row toggles its selection instead of opening the row menu, and the
    // selection bar is shown.
    var selecting by remember { mutableStateOf(false) }
    // Holds entry ids, not entities. A snapshot list lets add and remove recompose the row borders
    // and the bar's count. Nothing here prunes ids when search or the layer changes, so ids of
    // rows that are no longer shown still count.
    val selected = remember { mutableStateListOf<String>() }
    // Only gates whether the passphrase AlertDialog is composed. The typed phrase is kept
    // separately in exportPhrase.
    var askPassphrase by remember { mutableStateOf(false) }

    // Keying the effect on this id, not on the whole list, means edits further down do not restart
    // it. An empty list gives null, and the effect then does not scroll.
    val newestId = entries.firstOrNull()?.id
    // Scroll back to the top whenever the first entry of the list changes.
    LaunchedEffect(newestId) {
        if (newestId != null) listState.animateScrollToItem(0)
    }

    // Kept at screen level because the picker callback reads it after the dialog has closed. It is
    // reset to empty on every picker result, including a cancelled one.
    var exportPhrase by remember { mutableStateOf("") }
    val exporting by viewModel.exporting.collectAsState()
    val message by viewModel.message.collectAsState()

    // The launcher shows the system save dialog with the container MIME type. Its callback gets
    // the chosen uri, or null if the user backs out.
    val createContainer = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(VaultContainer.MIME_TYPE),
    ) { uri ->
        SystemDialogGuard.end()
        // end() pairs with the begin() called just before launch. A null uri means the picker was
        // cancelled: the selection and selection mode stay, so the user can retry the export.
        if (uri != null) {
            // toSet() copies the ids before clear() below empties the list. The export therefore
            // still receives every selected id.
            viewModel.exportSelected(uri, exportPhrase, selected.toSet())
            selecting = false
            selected.clear()
        }
        exportPhrase = ""
    }

    // Cancelling leaves exportPhrase as typed, so reopening the dialog shows it again. Confirm is
    // enabled only at VaultContainer.MIN_PASSPHRASE characters or more. It closes the dialog,
    // calls SystemDialogGuard.begin(), then launches the picker with a file name built from the
    // current selection.
    if (askPassphrase) {
        AlertDialog(
            onDismissRequest = { askPassphrase = false },
            title = { Text(stringResource(R.string.vault_export_title)) },
            text = {
                Column {
                    Text(
                        text = stringResource(R.string.vault_export_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = BlackboxPalette.textTertiary,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Positional arguments: the current phrase, the change handler that writes
                    // back into exportPhrase, and the label.
                    SecretField(
                        exportPhrase,
                        { exportPhrase = it },
                        stringResource(R.string.settings_evacuation_passphrase),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        askPassphrase = false
                        SystemDialogGuard.begin()
                        createContainer.launch(
                            VaultContainer.suggestedFileName(ExportScope.Entries(selected.toSet())),
                        )
                    },
                    enabled = exportPhrase.length >= VaultContainer.MIN_PASSPHRASE,
                ) { Text(stringResource(R.string.vault_select_export)) }
            },
            dismissButton = {
                TextButton(onClick = { askPassphrase = false }) { Text(stringResource(R.string.common_cancel)) }
            },
            containerColor = BlackboxPalette.background,
            titleContentColor = BlackboxPalette.textPrimary,
            textContentColor = BlackboxPalette.textSecondary,
        )
    }

    // Only status-bar insets go to the Scaffold. Navigation-bar insets are added by the column's
    // navigationBarsPadding, and the transparent container leaves the background to the parent.
    Scaffold(
        modifier = modifier,
        contentWindowInsets = WindowInsets.statusBars,
        containerColor = Color.Transparent,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .navigationBarsPadding()
                .padding(horizontal = 20.dp),
        ) {
            Spacer(Modifier.height(12.dp))

            // The bar sits above the header while selecting. Its cancel action both leaves
            // selection mode and drops every chosen id.
            if (selecting) {
                SelectionBar(
                    count = selected.size,
                    onExport = { askPassphrase = true },
                    onCancel = { selecting = false; selected.clear() },
                )
                Spacer(Modifier.height(16.dp))
            }

            // The title takes the remaining width through weight(1f), which pushes the three 48dp
            // header buttons to the right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.vault_title),
                    style = MaterialTheme.typography.headlineMedium,
                    color = BlackboxPalette.textPrimary,
                    modifier = Modifier.weight(1f),
                )
                HeaderButton(
                    icon = Icons.Outlined.SelfImprovement,
                    contentDescription = stringResource(R.string.emergency_title),
                    tint = BlackboxPalette.accentSoft,
                    onClick = onOpenEmergency,
                )
                Spacer(Modifier.size(4.dp))
                HeaderButton(
                    icon = Icons.Outlined.HourglassEmpty,
                    contentDescription = stringResource(R.string.deadman_tab),
                    tint = BlackboxPalette.warning,
                    onClick = onOpenDeadMans,
                )
                Spacer(Modifier.size(4.dp))
                HeaderButton(
                    icon = Icons.Outlined.Settings,
                    contentDescription = stringResource(R.string.settings_title),
                    tint = BlackboxPalette.textSecondary,
                    onClick = onOpenSettings,
                )
            }

            Spacer(Modifier.height(16.dp))

            // A non-null message stays visible until it is tapped. The tap calls dismissMessage,
            // which is expected to clear it in the view model.
            message?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = BlackboxPalette.accentSoft,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { viewModel.dismissMessage() }
                        .padding(bottom = 10.dp),
                )
            }
            // Shown for as long as the view model reports an export in progress. It sits alongside
            // the message and does not replace it.
            if (exporting) {
                Text(
                    text = stringResource(R.string.vault_export_running),
                    style = MaterialTheme.typography.bodySmall,
                    color = BlackboxPalette.textSecondary,
                    modifier = Modifier.padding(bottom = 10.dp),
                )
            }

            // layers and labels share index positions, so index 0 is UTILITY and index 1 is
            // LEGACY. indexOf gives -1 for any other layer value, and coerceAtLeast(0) then
            // highlights the first segment. For example, LEGACY resolves to segment 1, and tapping
            // segment 0 calls selectLayer(UTILITY).
            val layers = listOf(VaultLayer.UTILITY, VaultLayer.LEGACY)
            val labels = listOf(
                stringResource(R.string.vault_layer_utility),
                stringResource(R.string.vault_layer_legacy),
            )
            SegmentedControl(
                labels,
                layers.indexOf(layer).coerceAtLeast(0),
                { viewModel.selectLayer(layers[it]) },
            )

            Spacer(Modifier.height(14.dp))
            // Each tap creates an entry titled with the current timestamp and typed by quickType.
            // The view model passes back the new entry's id, which is forwarded with the action to
            // onQuickAction.
            QuickActions { action ->
                viewModel.createEntry(quickTitle(action), quickType(action)) { id ->
                    onQuickAction(action, id)
                }
            }

            Spacer(Modifier.height(14.dp))
            // The field shows the view model's query and sends every keystroke to setQuery.
            // Filtering of the entries flow happens on that side. Autocorrect is off, so search
            // terms reach the query unaltered.
            OutlinedTextField(
                value = query,
                onValueChange = { viewModel.setQuery(it) },
                placeholder = { Text(stringResource(R.string.vault_search_hint), color = BlackboxPalette.textTertiary) },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = BlackboxPalette.glassFill,
                    unfocusedContainerColor = BlackboxPalette.glassFill,
                    focusedBorderColor = BlackboxPalette.accent,
                    unfocusedBorderColor = Color.Transparent,
                    cursorColor = BlackboxPalette.accent,
                ),
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(14.dp))

            // EmptyLayer picks its text from the layer alone. A search with no matches therefore
            // shows the same text as an empty layer.
            if (entries.isEmpty()) {
                EmptyLayer(layer)
            } else {
                LazyColumn(
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = PaddingValues(bottom = 24.dp),
                ) {
                    // Keying items by id keeps each row's remembered menu state attached to its
                    // entry when the list reorders. The toggle removes the id if present and adds
                    // it otherwise. Entering selection mode from the menu also preselects that
                    // row. The move target flips LEGACY to UTILITY and any other layer to LEGACY.
                    // The release call passes the negation of the current flag.
                    items(entries, key = { it.id }) { entry ->
                        EntryRow(
                            entry = entry,
                            selecting = selecting,
                            selected = entry.id in selected,
                            onToggleSelect = {
                                if (entry.id in selected) selected.remove(entry.id)
                                else selected += entry.id
                            },
                            onSelectMode = {
                                selecting = true
                                selected += entry.id
                            },
                            onOpen = { onOpenEntry(entry.id) },
                            onMove = {
                                val other = if (entry.layer == VaultLayer.LEGACY) VaultLayer.UTILITY else VaultLayer.LEGACY
                                viewModel.moveTo(entry.id, other)
                            },
                            onToggleRelease = { viewModel.markForRelease(entry.id, !entry.releaseOnDeadMansSwitch) },
                            onDelete = { viewModel.deleteEntry(entry.id) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * A fixed 48dp square makes the tap target. Clipping comes before clickable, so the ripple is
 * confined to the rounded corners.
 */
@Composable
private fun HeaderButton(
    icon: ImageVector,
    contentDescription: String,
    tint: Color,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = tint,
        )
    }
}

/**
 * Four buttons with weight(1f) split the row width equally. Each one reports its own QuickAction
 * to the single onAction callback.
 */
@Composable
private fun QuickActions(onAction: (QuickAction) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        QuickButton(Icons.Outlined.PhotoCamera, stringResource(R.string.quick_photo),
            Modifier.weight(1f)) { onAction(QuickAction.PHOTO) }
        QuickButton(Icons.Outlined.Videocam, stringResource(R.string.quick_video),
            Modifier.weight(1f)) { onAction(QuickAction.VIDEO) }
        QuickButton(Icons.Outlined.Mic, stringResource(R.string.quick_audio),
            Modifier.weight(1f)) { onAction(QuickAction.AUDIO) }
        QuickButton(Icons.Outlined.Description, stringResource(R.string.quick_text),
            Modifier.weight(1f)) { onAction(QuickAction.TEXT) }
    }
}

/**
 * Modifier order matters here. clip comes first so the ripple follows the shape, and padding comes
 * after clickable so the padded area is also tappable. Callers pass weight through modifier.
 */
@Composable
private fun QuickButton(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = modifier
            .clip(shape)
            .background(BlackboxPalette.glassFill, shape)
            .border(1.dp, BlackboxPalette.glassStroke, shape)
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = BlackboxPalette.accentSoft,
            modifier = Modifier.size(24.dp),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = BlackboxPalette.textSecondary,
        )
    }
}

/**
 * count fills the formatted vault_selected string. Export is disabled at zero, so the passphrase
 * dialog cannot open for an empty selection.
 */
@Composable
private fun SelectionBar(count: Int, onExport: () -> Unit, onCancel: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(BlackboxPalette.glassFillStrong, shape)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.vault_selected, count),
            style = MaterialTheme.typography.bodyMedium,
            color = BlackboxPalette.textPrimary,
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = onCancel) { Text(stringResource(R.string.vault_select_cancel)) }
        Spacer(Modifier.size(4.dp))
        Button(
            onClick = onExport,
            enabled = count > 0,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = BlackboxPalette.accent,
                contentColor = Color.White,
            ),
        ) { Text(stringResource(R.string.vault_select_export)) }
    }
}

/**
 * The Box lets the DropdownMenu anchor to the row card. menuOpen is remembered per row. A tap
 * toggles selection in selection mode and otherwise opens the menu, so opening an entry always
 * goes through the menu.
 */
@Composable
internal fun EntryRow(
    entry: VaultEntryEntity,
    selecting: Boolean,
    selected: Boolean,
    onToggleSelect: () -> Unit,
    onSelectMode: () -> Unit,
    onOpen: () -> Unit,
    onMove: () -> Unit,
    onToggleRelease: () -> Unit,
    onDelete: () -> Unit,
) {
    var menuOpen by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(22.dp)
    Box {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(BlackboxPalette.glassFill, shape)
                .border(
                    width = 1.dp,
                    color = if (selected) BlackboxPalette.accent else BlackboxPalette.glassStroke,
                    shape = shape,
                )
                .clickable { if (selecting) onToggleSelect() else menuOpen = true }
                .padding(18.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // In selection mode the leading icon becomes a check or an empty circle. Otherwise
                // it shows the entry type through iconFor.
                val leading = when {
                    selecting -> if (selected) Icons.Outlined.CheckCircle
                    else Icons.Outlined.RadioButtonUnchecked
                    else -> iconFor(entry.type)
                }
                // The accent tint applies only to a checked row in selection mode. Every other
                // case uses accentSoft.
                Icon(
                    imageVector = leading,
                    contentDescription = null,
                    tint = if (selecting && selected) BlackboxPalette.accent
                    else BlackboxPalette.accentSoft,
                    modifier = Modifier.size(22.dp),
                )
                Spacer(Modifier.size(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = entry.title,
                        style = MaterialTheme.typography.bodyLarge,
                        color = BlackboxPalette.textPrimary,
                        maxLines = 1,
                    )
                    // A null or blank body shows no preview line. take(80) keeps at most the first
                    // 80 characters, so a 200-character body yields 80, which maxLines = 1 may
                    // shorten further on screen.
                    entry.body?.takeIf { it.isNotBlank() }?.let { body ->
                        Text(
                            text = body.take(80),
                            style = MaterialTheme.typography.bodySmall,
                            color = BlackboxPalette.textSecondary,
                            maxLines = 1,
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    // Shows the last update time using the same shared formatter and zone as the
                    // quick-capture titles.
                    Text(
                        text = TIMESTAMP.format(entry.updatedAt),
                        style = MaterialTheme.typography.labelSmall,
                        color = BlackboxPalette.textTertiary,
                    )
                }
            }
        }
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
            containerColor = BlackboxPalette.background,
        ) {
            // Each item closes the menu before running its action. The order is open, start
            // selection, move to the other layer, mark or unmark for release, delete.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.entry_menu_open)) },
                onClick = { menuOpen = false; onOpen() },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.vault_select)) },
                onClick = { menuOpen = false; onSelectMode() },
            )
            // The label names the destination layer: LEGACY entries get the move-to-vault text,
            // and every other layer gets the move-to-ark text. This matches the target chosen in
            // onMove.
            DropdownMenuItem(
                text = {
                    Text(
                        stringResource(
                            if (entry.layer == VaultLayer.LEGACY) R.string.entry_menu_move_vault
                            else R.string.entry_menu_move_ark,
                        ),
                    )
                },
                onClick = { menuOpen = false; onMove() },
            )
            // The label reflects the current release flag, so it reads as unmark when the flag is
            // set and as mark otherwise.
            DropdownMenuItem(
                text = {
                    Text(
                        stringResource(
                            if (entry.releaseOnDeadMansSwitch) R.string.entry_menu_release_unmark
                            else R.string.entry_menu_release_mark,
                        ),
                    )
                },
                onClick = { menuOpen = false; onToggleRelease() },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.entry_menu_delete)) },
                onClick = { menuOpen = false; onDelete() },
            )
        }
    }
}

/**
 * LEGACY selects the ark empty text. Any other layer falls to the utility text, the same fallback
 * used by the move label.
 */
@Composable
private fun EmptyLayer(layer: VaultLayer, modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Text(
            text = stringResource(
                if (layer == VaultLayer.LEGACY) R.string.vault_empty_ark else R.string.vault_empty_utility,
            ),
            style = MaterialTheme.typography.bodyMedium,
            color = BlackboxPalette.textTertiary,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 32.dp),
        )
    }
}

/**
 * TEXT maps to NOTE, and the other three map to the type of the same name. The when has no else
 * branch, so adding a QuickAction without a mapping fails to compile.
 */
private fun quickType(action: QuickAction): VaultEntryType = when (action) {
    QuickAction.PHOTO -> VaultEntryType.PHOTO
    QuickAction.VIDEO -> VaultEntryType.VIDEO
    QuickAction.AUDIO -> VaultEntryType.AUDIO
    QuickAction.TEXT -> VaultEntryType.NOTE
}

/**
 * The title is a fixed per-action prefix plus the current time in the dd.MM.yyyy HH:mm pattern.
 * The time is read when the button is tapped. Two captures of the same kind within one minute get
 * identical titles.
 */
private fun quickTitle(action: QuickAction): String {
    val stamp = TIMESTAMP.format(Instant.now())
    return when (action) {
        QuickAction.PHOTO -> "Фото $stamp"
        QuickAction.VIDEO -> "Видео $stamp"
        QuickAction.AUDIO -> "Аудио $stamp"
        QuickAction.TEXT -> "Заметка $stamp"
    }
}

/**
 * NOTE and DOCUMENT share the Description icon, so the list does not tell them apart. Like
 * quickType, the when is exhaustive, so a new VaultEntryType forces an icon choice here.
 */
private fun iconFor(type: VaultEntryType): ImageVector = when (type) {
    VaultEntryType.PASSWORD -> Icons.Outlined.Key
    VaultEntryType.SERVER_ACCESS -> Icons.Outlined.Storage
    VaultEntryType.NOTE -> Icons.Outlined.Description
    VaultEntryType.PHOTO -> Icons.Outlined.Image
    VaultEntryType.VIDEO -> Icons.Outlined.Videocam
    VaultEntryType.AUDIO -> Icons.Outlined.Mic
    VaultEntryType.DOCUMENT -> Icons.Outlined.Description
}
