package com.briverix.vault.ui.settings

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.briverix.vault.R
import com.briverix.vault.core.crypto.BiometricUnlockException
import com.briverix.vault.core.crypto.SecureBytes
import com.briverix.vault.core.deadman.DeadMansSwitch
import com.briverix.vault.core.deadman.TriggerHealth
import com.briverix.vault.core.evacuation.ExportScope
import com.briverix.vault.core.evacuation.VaultContainer
import com.briverix.vault.core.herald.HeraldChannel
import com.briverix.vault.core.herald.HeraldDispatcher
import com.briverix.vault.core.herald.HeraldRecipient
import com.briverix.vault.core.herald.HeraldSettings
import com.briverix.vault.core.herald.MailProvider
import com.briverix.vault.core.llm.InstalledModel
import com.briverix.vault.core.llm.ModelCatalog
import com.briverix.vault.core.llm.ModelDownloader
import com.briverix.vault.core.llm.ModelOffer
import com.briverix.vault.core.llm.ModelStore
import com.briverix.vault.core.security.AutoLockDelay
import com.briverix.vault.core.state.DeviceStateStore
import com.briverix.vault.data.db.DatabaseProvider
import com.briverix.vault.ui.AppContainer
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the Settings and Dead Man's Switch screens: lock policy, biometrics, geotagging, the
 * switch and its herald, the release archive, the on-device models and evacuation.
 *
 * Every setting is read from and written to its own class; [uiState] is only their snapshot.
 * Long operations set [SettingsUiState.busy] and report through [SettingsUiState.message].
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val lockPolicy = AppContainer.lockPolicy(application)
    private val biometricUnlock = AppContainer.biometricUnlock(application)
    private val geoTagger = AppContainer.geoTagger(application)
    private val deadMansSwitch = AppContainer.deadMansSwitch(application)
    private val releaseArchive = AppContainer.releaseArchive(application)
    private val herald = HeraldSettings(application)
    private val modelStore = ModelStore(application)
    private val downloader = ModelDownloader(application)
    private val deviceState = DeviceStateStore(application)

    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    /** The running catalog download, if any; cancelDownload stops it. */
    private var downloadJob: Job? = null

    /** Follows the rehearsal work once one has been started; see simulateTrigger. */
    private var rehearsalWatch: Job? = null

    init {
        refresh()
        // Recipients are loaded once: later refreshes must not drop edits not saved yet.
        _uiState.update { it.copy(recipients = herald.recipients) }
    }

    // ── General settings ──────────────────────────────────────────────────────────────

    /** Re-reads every setting, permission and status from its source. */
    fun refresh() {
        _uiState.update {
            it.copy(
                autoLock = lockPolicy.delay,
                blockScreenshots = screenshotsBlocked(getApplication()),
                biometricAvailable = biometricUnlock.isAvailable(),
                biometricEnabled = biometricUnlock.isEnrolled(),
                geoTagging = geoTagger.enabled,
                geoPermission = geoTagger.hasPermission(),
                deadMansEnabled = deadMansSwitch.enabled,
                silenceDays = deadMansSwitch.silenceDays,
                warningDays = deadMansSwitch.warningDays,
                archive = releaseArchive.info(),
                models = modelStore.installed(),
                activeModel = modelStore.active()?.name,
                mailProvider = herald.mailProvider,
                customHost = herald.customHost,
                customPort = herald.customPort,
                smtpUser = herald.smtpUser,
                smtpPassword = herald.smtpPassword,
            )
        }
        refreshHealth()
    }

    fun setBlockScreenshots(enabled: Boolean) {
        deviceState.put(KEY_BLOCK_SCREENSHOTS, enabled)
        _uiState.update { it.copy(blockScreenshots = enabled) }
    }

    fun setAutoLock(delay: AutoLockDelay) {
        lockPolicy.delay = delay
        _uiState.update { it.copy(autoLock = lockPolicy.delay) }
    }

    /**
     * Enabling seals a copy of the open vault's database key under a biometric Keystore key; the
     * copy is wiped afterwards. Disabling erases the sealed key.
     */
    fun setBiometric(activity: FragmentActivity, enabled: Boolean) {
        if (!enabled) {
            biometricUnlock.disable()
            _uiState.update { it.copy(biometricEnabled = biometricUnlock.isEnrolled()) }
            return
        }
        if (_uiState.value.busy) return
        val key = DatabaseProvider.databaseKeyCopy() ?: run {
            _uiState.update { it.copy(message = "Сейф закрыт: откройте его, чтобы включить биометрию") }
            return
        }
        runBusy(then = { _uiState.update { it.copy(biometricEnabled = biometricUnlock.isEnrolled()) } }) {
            try {
                biometricUnlock.enable(activity, key)
                "Вход по биометрии включён"
            } catch (e: BiometricUnlockException.Cancelled) {
                null
            } catch (e: BiometricUnlockException) {
                e.message
            } catch (e: Exception) {
                e.message ?: "Не удалось включить вход по биометрии"
            } finally {
                SecureBytes.wipe(key)
            }
        }
    }

    fun setGeoTagging(enabled: Boolean) {
        geoTagger.enabled = enabled
        _uiState.update {
            it.copy(geoTagging = geoTagger.enabled, geoPermission = geoTagger.hasPermission())
        }
    }

    // ── Dead man's switch ─────────────────────────────────────────────────────────────

    /** Arming schedules the daily check and starts the silence count; disarming cancels both. */
    fun setDeadMansEnabled(enabled: Boolean) {
        deadMansSwitch.enabled = enabled
        _uiState.update { it.copy(deadMansEnabled = deadMansSwitch.enabled) }
        refreshHealth()
    }

    fun setSilenceDays(days: Int) {
        deadMansSwitch.silenceDays = days
        _uiState.update {
            it.copy(silenceDays = deadMansSwitch.silenceDays, deadMansState = deadMansSwitch.evaluate())
        }
    }

    fun setWarningDays(days: Int) {
        deadMansSwitch.warningDays = days
        _uiState.update {
            it.copy(warningDays = deadMansSwitch.warningDays, deadMansState = deadMansSwitch.evaluate())
        }
    }

    /** Re-runs the trigger diagnostics and re-reads what the background check writes. */
    fun refreshHealth() {
        _uiState.update {
            it.copy(
                health = TriggerHealth(getApplication()).evaluate(),
                deadMansState = deadMansSwitch.evaluate(),
                archive = releaseArchive.info(),
                heraldDelivered = herald.delivered,
                lastCheck = herald.lastCheck,
            )
        }
    }

    /** Builds the release archive from the entries marked for release, sealed by [passphrase]. */
    fun buildArchive(passphrase: String) {
        val app = getApplication<Application>()
        runBusy(then = ::refreshHealth) {
            val chars = passphrase.toCharArray()
            try {
                val info = releaseArchive.build(AppContainer.vaultRepository(app), chars)
                "Архив собран: ${info.sizeBytes / 1024} КБ"
            } catch (e: Exception) {
                e.message ?: "Не удалось собрать архив"
            } finally {
                SecureBytes.wipe(chars)
            }
        }
    }

    fun verifyArchive(passphrase: String) {
        runBusy {
            val chars = passphrase.toCharArray()
            val matches = try {
                releaseArchive.verify(chars)
            } finally {
                SecureBytes.wipe(chars)
            }
            if (matches) "Фраза подходит: архив открывается" else "Фраза не подходит или архив не собран"
        }
    }

    // ── Rehearsal ─────────────────────────────────────────────────────────────────────

    /**
     * Runs the background check in simulate mode, the way the trigger would: the worker sends a
     * test herald and writes the last check, which is re-read whenever the work changes state.
     */
    fun simulateTrigger() {
        deadMansSwitch.runCheckNow(simulate = true)
        _uiState.update {
            it.copy(message = "Пробный запуск начат: итог появится в строке последней проверки")
        }
        if (rehearsalWatch == null) {
            rehearsalWatch = viewModelScope.launch {
                WorkManager.getInstance(getApplication())
                    .getWorkInfosForUniqueWorkFlow(DeadMansSwitch.CHECK_WORK_NAME)
                    .collect { infos -> if (infos.any { it.state.isFinished }) refreshHealth() }
            }
        }
    }

    /** Sends a test herald right away and shows its result. */
    fun testHerald() {
        val app = getApplication<Application>()
        runBusy(then = ::refreshHealth) {
            try {
                val report = HeraldDispatcher(app).dispatch(releaseArchive.archiveFile(), isTest = true)
                "Тестовая отправка: ${report.summary()}"
            } catch (e: Exception) {
                "Тестовая отправка не удалась: ${e.message}"
            }
        }
    }

    /** Clears the delivered mark, so a later trigger sends the herald again. */
    fun resetHeraldDelivery() {
        herald.delivered = false
        _uiState.update {
            it.copy(
                heraldDelivered = herald.delivered,
                message = "Отметка сброшена: при срабатывании вестник разошлёт сообщения снова",
            )
        }
    }

    // ── Herald recipients ─────────────────────────────────────────────────────────────

    /** Adds an empty recipient to the screen; it is stored once saved. */
    fun addRecipient(channel: HeraldChannel) {
        val recipient = HeraldRecipient(
            id = UUID.randomUUID().toString(),
            channel = channel,
            target = "",
            message = "",
            attachArchive = channel == HeraldChannel.EMAIL,
        )
        _uiState.update { it.copy(recipients = it.recipients + recipient, savedRecipientId = null) }
    }

    /** An edit stays on screen until saved; the saved mark leaves the edited recipient. */
    fun updateRecipient(recipient: HeraldRecipient) {
        _uiState.update { state ->
            state.copy(
                recipients = state.recipients.map { if (it.id == recipient.id) recipient else it },
                savedRecipientId = state.savedRecipientId.takeIf { it != recipient.id },
            )
        }
    }

    /** Stores one recipient as it is on screen, keeping the screen's order. */
    fun commitRecipient(id: String) {
        val stored = herald.recipients.associateBy { it.id }
        herald.recipients = _uiState.value.recipients.mapNotNull { if (it.id == id) it else stored[it.id] }
        _uiState.update { it.copy(savedRecipientId = id) }
        refreshHealth()
    }

    fun removeRecipient(id: String) {
        herald.recipients = herald.recipients.filter { it.id != id }
        _uiState.update { state ->
            state.copy(
                recipients = state.recipients.filter { it.id != id },
                savedRecipientId = state.savedRecipientId.takeIf { it != id },
            )
        }
        refreshHealth()
    }

    /**
     * Stores every complete recipient as it is on screen when the screen is left. An incomplete
     * one keeps its stored version, if it has one.
     */
    fun flushRecipients() {
        val stored = herald.recipients.associateBy { it.id }
        herald.recipients = _uiState.value.recipients.mapNotNull { if (it.complete) it else stored[it.id] }
    }

    // ── Sending mailbox ───────────────────────────────────────────────────────────────

    fun setMailProvider(provider: MailProvider) {
        herald.mailProvider = provider
        _uiState.update { it.copy(mailProvider = herald.mailProvider) }
        refreshHealth()
    }

    /** Switches to the preset that serves the address's domain, if there is one. */
    fun guessProvider(address: String) {
        val guessed = MailProvider.forAddress(address) ?: return
        if (guessed != _uiState.value.mailProvider) setMailProvider(guessed)
    }

    /** Stores the mailbox; host and port are what the custom provider connects to. */
    fun saveMailAccount(address: String, password: String, host: String, port: String) {
        herald.smtpUser = address.trim()
        herald.smtpPassword = password
        herald.customHost = host.trim()
        herald.customPort = port.trim()
        val ready = herald.plan().mailAccountReady
        _uiState.update {
            it.copy(
                smtpUser = herald.smtpUser,
                smtpPassword = herald.smtpPassword,
                customHost = herald.customHost,
                customPort = herald.customPort,
                message = if (ready) "Ящик сохранён. Проверьте его тестовой отправкой"
                else "Ящик сохранён не полностью: нужны адрес, пароль приложения, сервер и порт",
            )
        }
        refreshHealth()
    }

    // ── Models ────────────────────────────────────────────────────────────────────────

    /** Copies a picked `.gguf` file into the app and makes it active. */
    fun installModel(uri: Uri) {
        val app = getApplication<Application>()
        runBusy(then = ::refreshModels) {
            try {
                modelStore.install(app, uri)
                app.getString(R.string.settings_model_installed)
            } catch (e: Exception) {
                e.message ?: "Не удалось установить модель"
            }
        }
    }

    fun selectModel(model: InstalledModel) {
        modelStore.setActive(model)
        refreshModels()
    }

    fun deleteModel(model: InstalledModel) {
        modelStore.remove(model)
        refreshModels()
    }

    /**
     * Downloads a catalog model, resuming a partial file, and makes it active. Only one download
     * runs at a time.
     */
    fun downloadModel(offer: ModelOffer) {
        if (downloadJob?.isActive == true) return
        val app = getApplication<Application>()
        val already = downloader.partialBytes(offer)
        _uiState.update {
            it.copy(
                downloadingId = offer.id,
                downloadPercent = if (offer.sizeBytes > 0) (already * 100 / offer.sizeBytes).toInt() else 0,
                downloadedMegabytes = already / BYTES_PER_MEGABYTE,
                message = null,
            )
        }
        downloadJob = viewModelScope.launch {
            try {
                val model = downloader.download(offer) { progress ->
                    _uiState.update {
                        it.copy(
                            downloadPercent = progress.percent,
                            downloadedMegabytes = progress.done / BYTES_PER_MEGABYTE,
                        )
                    }
                }
                modelStore.setActive(model)
                _uiState.update { it.copy(message = app.getString(R.string.settings_model_installed)) }
            } catch (e: CancellationException) {
                _uiState.update { it.copy(message = "Загрузка остановлена") }
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(message = e.message ?: "Не удалось скачать модель") }
            } finally {
                _uiState.update { it.copy(downloadingId = null, downloadPercent = 0, downloadedMegabytes = 0) }
                refreshModels()
            }
        }
    }

    /**
     * Stops the download and drops its partial file, so gigabytes nobody sees in the list do not
     * stay on the device.
     */
    fun cancelDownload() {
        val job = downloadJob ?: return
        val offer = ModelCatalog.offers.firstOrNull { it.id == _uiState.value.downloadingId }
        viewModelScope.launch {
            // The partial file is dropped only once the download has stopped writing to it.
            job.cancelAndJoin()
            offer?.let(downloader::discardPartial)
        }
    }

    private fun refreshModels() {
        _uiState.update {
            it.copy(models = modelStore.installed(), activeModel = modelStore.active()?.name)
        }
    }

    // ── Evacuation ────────────────────────────────────────────────────────────────────

    /** Writes an evacuation container of [scope], sealed by [passphrase], to [target]. */
    fun exportContainer(target: Uri, passphrase: String, scope: ExportScope) {
        val app = getApplication<Application>()
        runBusy {
            val chars = passphrase.toCharArray()
            try {
                val output = app.contentResolver.openOutputStream(target)
                    ?: throw IllegalStateException("Не удалось открыть файл для записи")
                val result = VaultContainer(app).export(output, chars, scope)
                "Контейнер выгружен: вложений ${result.blobCount}, ${result.bytesWritten / 1024} КБ"
            } catch (e: Exception) {
                e.message ?: "Не удалось выгрузить контейнер"
            } finally {
                SecureBytes.wipe(chars)
            }
        }
    }

    /**
     * Replaces the vault with the container at [source]. The vault locks and opens again with
     * [masterPassword]; the biometric key still seals the old database key, so it is erased.
     */
    fun restoreContainer(source: Uri, passphrase: String, masterPassword: String) {
        val app = getApplication<Application>()
        runBusy(then = ::refresh) {
            val pass = passphrase.toCharArray()
            val master = masterPassword.toCharArray()
            try {
                val input = app.contentResolver.openInputStream(source)
                    ?: throw IllegalStateException("Не удалось открыть файл контейнера")
                input.use { VaultContainer(app).restore(it, pass, master) }
                biometricUnlock.disable()
                "Сейф восстановлен. Откройте его новым мастер-паролем"
            } catch (e: Exception) {
                e.message ?: "Не удалось восстановить сейф"
            } finally {
                SecureBytes.wipe(pass)
                SecureBytes.wipe(master)
            }
        }
    }

    /**
     * Runs one long operation at a time: [SettingsUiState.busy] is set while [work] runs, its
     * result becomes the message, and [then] re-reads what it changed.
     */
    private fun runBusy(then: () -> Unit = {}, work: suspend () -> String?) {
        if (_uiState.value.busy) return
        _uiState.update { it.copy(busy = true, message = null) }
        viewModelScope.launch {
            val message = work()
            _uiState.update { it.copy(busy = false, message = message) }
            then()
        }
    }

    companion object {
        private const val BYTES_PER_MEGABYTE = 1_048_576L

        /** Device-state key of the screenshot ban; absent means on. */
        const val KEY_BLOCK_SCREENSHOTS = "ui.block.screenshots"

        /**
         * Whether windows should carry FLAG_SECURE. Readable while the vault is locked, so the
         * activity can apply it before anything is shown.
         */
        fun screenshotsBlocked(context: Context): Boolean =
            DeviceStateStore(context).getBoolean(KEY_BLOCK_SCREENSHOTS, true)
    }
}
