package com.briverix.vault.ui.entry

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.briverix.vault.data.db.entity.VaultAttachmentEntity

/**
 * One grid tile for the attachment at [index] in [items]: loads its thumbnail,
 * opens it as a photo and detaches it through [viewModel].
 */
@Composable
internal fun EntryAttachmentItem(
    scope: LazyGridItemScope,
    index: Int,
    items: List<VaultAttachmentEntity>,
    viewModel: EntryViewModel,
    onOpenPhoto: (String) -> Unit,
) {
    // Throws IndexOutOfBoundsException unless index lies within items.
    val att = items[index]
    // Open and delete capture the attachment read above, not the index.
    AttachmentTile(
        entity = att,
        loadThumbnail = { viewModel.thumbnail(it) },
        onClick = { onOpenPhoto(att.id) },
        onRemove = { viewModel.detach(att) },
    )
}
