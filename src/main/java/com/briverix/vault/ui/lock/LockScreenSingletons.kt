/*
 * Holds lock-screen slot content as top-level composable lambda values, so the password field and
 * the biometric button reuse the same label and button content wherever they are passed in.
 */
package com.briverix.vault.ui.lock

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.briverix.vault.R
import com.briverix.vault.ui.theme.BlackboxPalette

/**
 * Label text comes from the localized string resource and is styled with the palette's tertiary
 * text color and bodyLarge typography.
 */
internal val passwordFieldLabel: @Composable () -> Unit = { Text(text = androidx.compose.ui.res.stringResource(R.string.lock_password_label), color = BlackboxPalette.textTertiary, style = MaterialTheme.typography.bodyLarge) }

/**
 * The RowScope receiver means this fills a row-based slot such as a button's content; the icon has
 * no content description, so accessibility reads only the label, and the gap after the icon comes
 * from the two spaces prefixed to the text.
 */
internal val biometricButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Outlined.Fingerprint, contentDescription = null, modifier = Modifier.size(20.dp), tint = BlackboxPalette.accentSoft)
            Spacer(Modifier.height(0.dp))
            Text(
                text = "  " + stringResource(R.string.lock_action_biometric),
                color = BlackboxPalette.accentSoft,
                style = MaterialTheme.typography.bodyMedium,
            ) }
