/*
 * Provides one reusable composable lambda that draws an outlined close icon.
 */
package com.briverix.vault.ui.viewer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.briverix.vault.R

/**
 * Tinted white, with the localized close string as its content description for screen readers.
 */
internal val closeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = stringResource(R.string.common_close),
        tint = Color.White,
    )
}
