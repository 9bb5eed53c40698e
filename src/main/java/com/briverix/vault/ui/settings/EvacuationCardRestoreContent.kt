package com.briverix.vault.ui.settings

import android.net.Uri
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** 卡恢复：凭口令 + 主密码。 */
private class EvacuationCardRestoreContent(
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
                // The pending URI is cleared only after onRestore has been handed the inputs.
                setEvacuationCardPendingRestore(pendingRestore, null)
            }
        }
        // Enabled once the master password reaches 8 characters; the passphrase is not checked
        // here.
        TextButton(
            onClick = confirm,
            enabled = evacuationCardMasterPassword(masterPassword).length >= 8,
        ) { Lambda5() }
    }
}
