/*
 * Holds the screen state for one vault entry, chosen by entryId: the entry and its attachments
 * streamed from the repository, a busy flag for imports, and an optional system request to delete
 * imported originals. An import sends each URI through the media importer and keeps the ones that
 * succeeded. It then publishes a delete request for those, which the UI clears by calling
 * originalDeleteHandled. Edits are written back as a copy of the current entry, so save does
 * nothing until the entry flow has emitted.
 */
package com.briverix.vault.ui.entry

import android.app.Application
import android.content.IntentSender
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.briverix.vault.data.db.entity.VaultAttachmentEntity
import com.briverix.vault.data.db.relation.VaultEntryWithAttachments
import com.briverix.vault.ui.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class EntryViewModel(application: Application, private val entryId: String) :
    AndroidViewModel(application) {

    private val repository = AppContainer.vaultRepository(application)
    private val importer = AppContainer.mediaImporter(application)

    /**
     * The flow starts as null and keeps the upstream subscribed for 5 seconds after the last
     * collector leaves, so a quick configuration change does not restart the query.
     */
    val entry: StateFlow<VaultEntryWithAttachments?> =
        repository.observeEntry(entryId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()

    private val _pendingOriginalDelete = MutableStateFlow<IntentSender?>(null)
    val pendingOriginalDelete = _pendingOriginalDelete.asStateFlow()

    init {
        // Runs once per view model instance, when it is created.
        viewModelScope.launch { repository.touch(entryId) }
    }

    fun importUris(uris: List<Uri>, offerOriginalDelete: Boolean = true) {
        if (uris.isEmpty()) return
        val app = getApplication<Application>()
        viewModelScope.launch {
            _busy.value = true
            // A URI whose import throws is dropped, so three URIs with the second failing give a
            // two-item list.
            val imported = uris.mapNotNull { uri ->
                runCatching { importer.importUri(app, entryId, uri) }.map { uri }.getOrNull()
            }
            _busy.value = false
            // Deletion of originals is offered only for the items that were imported successfully.
            _pendingOriginalDelete.value =
                if (offerOriginalDelete) runCatching { importer.buildOriginalDeleteRequest(app, imported) }.getOrNull() else null
        }
    }

    fun originalDeleteHandled() {
        _pendingOriginalDelete.value = null
    }

    fun save(title: String, body: String, principal: String, secret: String, endpoint: String) {
        // entry.value is read at call time; before the first emission it is null and the edit is
        // discarded.
        val current = entry.value?.entry ?: return
        viewModelScope.launch {
            repository.updateEntry(
                current.copy(
                    title = title.ifBlank { current.title },
                    body = body.ifBlank { null },
                    principal = principal.ifBlank { null },
                    secret = secret.ifBlank { null },
                    endpoint = endpoint.ifBlank { null },
                ),
            )
        }
    }

    fun detach(attachment: VaultAttachmentEntity) {
        viewModelScope.launch { repository.detach(attachment) }
    }

    suspend fun thumbnail(attachment: VaultAttachmentEntity): ByteArray? =
        repository.readThumbnail(attachment)

    companion object {
        fun factory(entryId: String): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                EntryViewModel(
                    application = checkNotNull(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]),
                    entryId = entryId,
                )
            }
        }
    }
}
