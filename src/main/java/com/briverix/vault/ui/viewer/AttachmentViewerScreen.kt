/*
 * Loads one attachment by id off the main thread, then shows it full-screen as a decoded photo, a
 * playing video or a "missing" message, with a close button on top. The producer in produceState
 * builds a ViewerState, and the Box's when branches on it. The video branch passes the entity to
 * EncryptedVideoPlayer, which creates an ExoPlayer per attachment id, binds it to a PlayerView and
 * releases it when disposed. Any exception while loading becomes the missing state instead of
 * propagating.
 */
package com.briverix.vault.ui.viewer

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.briverix.vault.R
import com.briverix.vault.core.media.MediaTools
import com.briverix.vault.core.media.VaultDataSource
import com.briverix.vault.data.db.DatabaseProvider
import com.briverix.vault.data.db.entity.VaultAttachmentEntity
import com.briverix.vault.ui.AppContainer
import com.briverix.vault.ui.theme.BlackboxPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Passed to MediaTools.decodeImage as the size bound for every photo this screen decodes.
 */
private const val MAX_DIMENSION = 2048

/**
 * Full-screen viewer for a single attachment. Photos are decoded via
 * [MediaTools.decodeImage]; videos play through an ExoPlayer backed by
 * [com.briverix.vault.core.media.VaultDataSource].
 * Loading runs on the IO dispatcher and failures surface a missing state.
 */
@Composable
fun AttachmentViewerScreen(
    attachmentId: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // A new attachmentId cancels the running producer and starts another, but the holder is not
    // reset, so the previous result stays visible until the new one is assigned.
    val state by produceState<ViewerState>(ViewerState.Loading, attachmentId) {
        value = withContext(Dispatchers.IO) {
            // Any throw from the repository lookup, repository.open or the decode is mapped to
            // Missing by the getOrElse below.
            runCatching {
                val repository = AppContainer.vaultRepository(context)
                val entity = repository.getAttachment(attachmentId)
                when {
                    entity == null -> ViewerState.Missing
                    // Only the MIME prefix chooses the branch: "video/mp4" goes to Video without
                    // reading any bytes here, while every other type, image or not, goes through
                    // the image decoder.
                    entity.mimeType.startsWith("video/") -> ViewerState.Video(entity)
                    else -> {
                        val bitmap = MediaTools.decodeImage(repository.open(entity), MAX_DIMENSION)
                        // A null from decodeImage is shown exactly like an absent database row.
                        if (bitmap == null) ViewerState.Missing
                        else ViewerState.Photo(bitmap.asImageBitmap())
                    }
                }
            }.getOrElse { ViewerState.Missing }
        }
    }

    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Binding the delegated state to a local lets the smart casts below reach image and
        // attachment.
        when (val current = state) {
            ViewerState.Loading -> CircularProgressIndicator(color = BlackboxPalette.accent)
            ViewerState.Missing -> Text(
                stringResource(R.string.viewer_missing),
                color = BlackboxPalette.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(32.dp),
            )
            is ViewerState.Photo -> Image(
                bitmap = current.image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            is ViewerState.Video -> EncryptedVideoPlayer(current.attachment)
        }

        // Placed after the content so it draws above the image or player inside the Box.
        IconButton(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(12.dp),
            content = closeIcon,
        )
    }
}

@Composable
private fun EncryptedVideoPlayer(attachment: VaultAttachmentEntity, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on attachment.id, so recomposition reuses one player and data source, and a different
    // id builds a fresh one.
    val player = remember(attachment.id) {
        ExoPlayer.Builder(context).build().apply {
            val dataSourceFactory = VaultDataSource.Factory(DatabaseProvider.fileStore(context), attachment)
            val source = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(VaultDataSource.uriFor(attachment)))
            setMediaSource(source)
            prepare()
            playWhenReady = true
        }
    }
    // Keyed on the player, so it is released when this leaves composition or when remember yields
    // a new instance.
    DisposableEffect(player) { onDispose { player.release() } }
    AndroidView(
        factory = {
            PlayerView(it).apply {
                // The view is bound to the player only here, in factory.
                this.player = player
                useController = true
                // The buffering spinner appears only while buffering with playWhenReady set, which
                // starts true above.
                setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
            }
        },
        modifier = modifier.fillMaxSize(),
    )
}
