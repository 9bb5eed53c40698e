/*
 * Models the viewer's four states: loading, missing, a decoded photo bitmap, or a video attachment
 * entity.
 */
package com.briverix.vault.ui.viewer

import androidx.compose.ui.graphics.ImageBitmap
import com.briverix.vault.data.db.entity.VaultAttachmentEntity

internal sealed interface ViewerState {
    data object Loading : ViewerState
    data object Missing : ViewerState
    data class Photo(val image: ImageBitmap) : ViewerState
    data class Video(val attachment: VaultAttachmentEntity) : ViewerState
}
