/*
 * Shows the vault's password gate without holding any vault state itself. uiState picks create or
 * unlock wording, locks input while busy, supplies the error and decides whether the biometric
 * option appears. The typed password leaves only through onPasswordSubmitted. Submitting does not
 * clear the field; the caller reports progress back through isBusy and error.
 */
package com.briverix.vault.ui.lock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.briverix.vault.R
import com.briverix.vault.data.db.VaultState
import com.briverix.vault.ui.theme.BlackboxPalette

/**
 * The gate in front of the vault: creates it from a new master password on a fresh install,
 * otherwise opens it by password or, when quick unlock is set up, by biometrics.
 */
@Composable
fun LockScreen(
    uiState: LockUiState,
    onPasswordSubmitted: (String) -> Unit,
    onBiometricRequested: () -> Unit,
) {
    // Only an Uninitialized vault counts as creating; every other VaultState gets the unlock
    // wording and actions.
    val creating = uiState.vaultState is VaultState.Uninitialized
    // Held with remember, not rememberSaveable, so a typed password is never written to saved
    // instance state.
    var password by remember { mutableStateOf("") }
    // Starts false each time the screen enters composition, so the field opens masked.
    var visible by remember { mutableStateOf(false) }
    // Both the button and the keyboard's Done action go through this guard, so a submit while busy
    // is dropped. An empty password is still passed on as it is.
    val submit = { if (!uiState.isBusy) onPasswordSubmitted(password) }

    // spacedBy with CenterVertically sets 16 dp gaps and also centers the whole group on the
    // screen.
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.app_name),
            color = BlackboxPalette.textPrimary,
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            stringResource(if (creating) R.string.lock_subtitle_create else R.string.lock_subtitle_unlock),
            color = BlackboxPalette.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        // isError follows only uiState.error, so the field stays red while the password is retyped
        // until the caller clears the error. Disabling the field while busy keeps the password
        // from changing mid-attempt.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = passwordFieldLabel,
            singleLine = true,
            isError = uiState.error != null,
            enabled = !uiState.isBusy,
            visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { submit() }),
            trailingIcon = {
                IconButton(onClick = { visible = !visible }) {
                    // The icon shows what a tap will do: VisibilityOff while the text is visible,
                    // Visibility while it is masked. The spoken description matches.
                    Icon(
                        if (visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                        contentDescription = stringResource(
                            if (visible) R.string.lock_hide_password else R.string.lock_show_password,
                        ),
                        tint = BlackboxPalette.textSecondary,
                    )
                }
            },
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = BlackboxPalette.glassFill,
                unfocusedContainerColor = BlackboxPalette.glassFill,
                focusedBorderColor = BlackboxPalette.accent,
                unfocusedBorderColor = BlackboxPalette.glassStroke,
                cursorColor = BlackboxPalette.accent,
            ),
        )
        // The error is shown exactly as the caller gives it, with no string-resource lookup.
        uiState.error?.let {
            Text(it, color = BlackboxPalette.danger, style = MaterialTheme.typography.bodySmall)
        }
        // The no-recovery warning appears only while creating, below any error and above the
        // action.
        if (creating) {
            Text(
                stringResource(R.string.lock_warning_no_recovery),
                color = BlackboxPalette.warning,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }
        // While busy, the spinner takes the place of both the submit button and the biometric
        // option.
        if (uiState.isBusy) {
            // Key derivation takes a noticeable moment; the button waits until it ends.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                CircularProgressIndicator(Modifier.size(18.dp), color = BlackboxPalette.accent, strokeWidth = 2.dp)
                Text(stringResource(R.string.lock_deriving_key), color = BlackboxPalette.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
        } else {
            // onClick reuses submit, whose isBusy check cannot fail here, because this branch
            // exists only when the screen is not busy.
            Button(
                onClick = submit,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = BlackboxPalette.accent),
            ) {
                Text(stringResource(if (creating) R.string.lock_action_create else R.string.lock_action_unlock))
            }
            // The biometric option needs an existing vault and biometricReady, so it never shows
            // while the vault is being created.
            if (!creating && uiState.biometricReady) {
                // onBiometricRequested takes no argument, so a biometric attempt never sees the
                // typed password.
                TextButton(onClick = onBiometricRequested, content = biometricButtonContent)
            }
        }
    }
}
