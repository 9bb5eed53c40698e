package com.briverix.vault.ui.vault

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.briverix.vault.core.crypto.SecureBytes
import com.briverix.vault.core.evacuation.ExportScope
import com.briverix.vault.core.evacuation.VaultContainer
import com.briverix.vault.data.db.DatabaseProvider
import com.briverix.vault.data.db.VaultState
import com.briverix.vault.data.db.entity.VaultEntryEntity
import com.briverix.vault.data.db.model.VaultEntryType
import com.briverix.vault.data.db.model.VaultLayer
import com.briverix.vault.data.repository.VaultRepository
import com.briverix.vault.ui.AppContainer
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class VaultViewModel(
    application: Application,
) : AndroidViewModel(application) {

    /**
     * Built on each use over the database open now: the view model outlives a lock, and a
     * repository kept from before it would still point at the closed database.
     */
    private val repository: VaultRepository get() = AppContainer.vaultRepository(getApplication())

    private val _layer = MutableStateFlow(VaultLayer.UTILITY)
    val layer: StateFlow<VaultLayer> = _layer.asStateFlow()

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    /** True while an evacuation container is being written. */
    private val _exporting = MutableStateFlow(false)
    val exporting: StateFlow<Boolean> = _exporting.asStateFlow()

    /** One-shot user message (export result / error); cleared on dismiss. */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * Entries for the active layer.
     *
     * Emits an empty list whenever the vault is not Unlocked.
     *
     * The query changes → switch between observeEntries / search.
     * flatMapLatest ensures that the previous Flow is canceled with each new query.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val entries: StateFlow<List<VaultEntryEntity>> =
        DatabaseProvider.state.flatMapLatest { vaultState ->
            if (vaultState !is VaultState.Unlocked) {
                // Locking cancels the inner repository flow, so no query runs while the vault is
                // not Unlocked.
                flowOf(emptyList())
            } else {
                // Nested flatMapLatest: a layer change resubscribes to _query, which replays its
                // current value at once, and a query change restarts only the repository flow.
                _layer.flatMapLatest { currentLayer ->
                    _query.flatMapLatest { q ->
                        if (q.isBlank()) {
                            // Blank or whitespace-only queries list the whole layer instead of
                            // searching.
                            // A read error empties this list only; the next query or layer reads anew.
                            repository.observeEntries(currentLayer).catch { emit(emptyList()) }
                        } else {
                            // Trimmed so surrounding spaces do not change the search.
                            repository.search(currentLayer, q.trim()).catch { emit(emptyList()) }
                        }
                    }
                }
            }
        }
            .catch { emit(emptyList()) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Sweep orphan blobs on creation; a failure is ignored. */
    init {
        viewModelScope.launch {
            runCatching { repository.sweepOrphans() }
        }
    }

    fun selectLayer(layer: VaultLayer) {
        _layer.value = layer
    }

    fun setQuery(value: String) {
        _query.value = value
    }

    /** Create a draft entry in the current layer; [onCreated] receives its id. */
    fun createEntry(title: String, type: VaultEntryType, onCreated: (String) -> Unit) {
        // Whitespace-only titles count as blank too.
        val safeTitle = title.ifBlank { DEFAULT_TITLE }
        viewModelScope.launch {
            val id = repository.createEntry(_layer.value, type, safeTitle)
            // Runs only after the repository has returned the new id.
            onCreated(id)
        }
    }

    /**
     * Write a container with exactly [ids] to [target], sealed under
     * [passphrase]. Any error is reported through [message]. The passphrase
     * chars are wiped in `finally` regardless of success/failure.
     */
    fun exportSelected(target: Uri, passphrase: String, ids: Set<String>) {
        val app = getApplication<Application>()
        // Copied into a CharArray so the secret can be wiped afterwards; the String itself is
        // immutable and cannot be cleared.
        val passChars = passphrase.toCharArray()
        // Set before launching so the UI shows progress at once and a previous result is hidden.
        _exporting.value = true
        _message.value = null
        viewModelScope.launch {
            try {
                // A null stream becomes an exception, so it is reported through the catch branch
                // like any other failure.
                val outputStream = app.contentResolver.openOutputStream(target)
                    ?: throw IllegalStateException("Не удалось открыть файл для записи")
                val container = VaultContainer(app)
                val result = container.export(
                    outputStream,
                    passChars,
                    ExportScope.Entries(ids),
                )
                // Integer division rounds down, e.g. 1536 bytes shows as 1 КБ.
                _message.value =
                    "Контейнер собран: записей ${ids.size}, " +
                        "вложений ${result.blobCount}, ${result.bytesWritten / 1024} КБ"
            } catch (e: Exception) {
                // Exceptions without a message fall back to the generic text.
                _message.value = e.message ?: "Не удалось выгрузить выбранное"
            } finally {
                SecureBytes.wipe(passChars)
                _exporting.value = false
            }
        }
    }

    fun dismissMessage() {
        _message.value = null
    }

    fun deleteEntry(id: String) {
        viewModelScope.launch { repository.deleteEntry(id) }
    }

    fun moveTo(id: String, target: VaultLayer) {
        viewModelScope.launch { repository.moveToLayer(id, target) }
    }

    /** Marks or unmarks an entry for the dead man's switch release archive. */
    fun markForRelease(id: String, release: Boolean) {
        viewModelScope.launch { repository.setReleaseOnDeadMansSwitch(id, release) }
    }

    private companion object {
        // Fallback title for a blank entry name.
        const val DEFAULT_TITLE = "Без названия"
    }
}
