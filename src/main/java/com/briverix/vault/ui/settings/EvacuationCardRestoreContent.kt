package com.briverix.vault.ui.settings

import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.briverix.vault.R
import com.briverix.vault.core.evacuation.VaultContainer

/** 卡恢复：凭口令 + 主密码。 */
internal class EvacuationCardRestoreContent(
    private val onRestore: (Uri, String, String) -> Unit,
    private val uri: Uri,
    private val passphrase: MutableState<String>,
    private val masterPassword: MutableState<String>,
    private val pendingRestore: MutableState<Uri?>,
) {
    @Composable
    operator fun invoke() {
        // Keyed only on onRestore and uri; the passphrase and master password are read inside the
        // lambda, so each click uses their current values.
        val confirm = remember(onRestore, uri) {
            {
                onRestore(uri, evacuationCardPassphrase(passphrase), evacuationCardMasterPassword(masterPassword))
                // The pending URI and both secrets are cleared only after onRestore has been
                // handed the inputs, so a second restore needs them entered again.
                setEvacuationCardPendingRestore(pendingRestore, null)
                masterPassword.value = ""
                passphrase.value = ""
            }
        }
        // Enabled once the master password reaches 8 characters; the passphrase is not checked
        // here.
        TextButton(
            onClick = confirm,
            enabled = evacuationCardMasterPassword(masterPassword).length >= VaultContainer.MIN_MASTER_PASSWORD,
        ) { RestoreConfirmLabel() }
    }
}

/** The card's backup passphrase, read through its state. */
private fun evacuationCardPassphrase(state: MutableState<String>): String = state.value

/** The card's new master password, read through its state. */
private fun evacuationCardMasterPassword(state: MutableState<String>): String = state.value

/** Sets the container waiting for confirmation; null closes the dialog. */
private fun setEvacuationCardPendingRestore(state: MutableState<Uri?>, value: Uri?) {
    state.value = value
}

/** The confirm button's label. */
@Composable
private fun RestoreConfirmLabel() {
    Text(stringResource(R.string.settings_restore_confirm))
}
