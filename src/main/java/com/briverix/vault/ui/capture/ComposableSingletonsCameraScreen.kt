/*
 * Holds one shared composable lambda that draws a white outlined close icon, labelled with the
 * common close string, for callers to reuse.
 */
package com.briverix.vault.ui.capture

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.briverix.vault.R

/** Cached Compose lambda for the camera screen's close icon. */
internal object ComposableSingletonsCameraScreen {
    /**
     * Built once when the object is first accessed; the label is looked up inside the lambda
     * because stringResource can only run during composition.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = stringResource(R.string.common_close),
            tint = Color.White,
        )
    }
}
