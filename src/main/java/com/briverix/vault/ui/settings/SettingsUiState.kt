/*
 * Holds one immutable snapshot of what the settings screen shows: lock and screenshot options,
 * geotagging, dead man's switch timing and state, installed models with download progress, and
 * herald recipients with mail server fields. Every field has a default, so a bare constructor
 * gives a complete state and updates come through copy.
 */
package com.briverix.vault.ui.settings

import com.briverix.vault.core.deadman.DeadMansState
import com.briverix.vault.core.deadman.DeadMansSwitch
import com.briverix.vault.core.deadman.HealthCheck
import com.briverix.vault.core.deadman.ReleaseArchiveInfo
import com.briverix.vault.core.herald.HeraldChannel
import com.briverix.vault.core.herald.HeraldRecipient
import com.briverix.vault.core.herald.MailProvider
import com.briverix.vault.core.llm.InstalledModel
import com.briverix.vault.core.security.AutoLockDelay

/**
 * Port and host stay as text, so they can hold exactly what was typed.
 */
data class SettingsUiState(
    val autoLock: AutoLockDelay = AutoLockDelay.IMMEDIATE,
    val blockScreenshots: Boolean = true,
    val biometricAvailable: Boolean = false,
    val biometricEnabled: Boolean = false,

    val geoTagging: Boolean = false,
    val geoPermission: Boolean = false,

    val deadMansEnabled: Boolean = false,
    val silenceDays: Int = DeadMansSwitch.DEFAULT_SILENCE_DAYS,
    val warningDays: Int = DeadMansSwitch.DEFAULT_WARNING_DAYS,
    val deadMansState: DeadMansState = DeadMansState.Disarmed,
    val archive: ReleaseArchiveInfo? = null,

    val models: List<InstalledModel> = emptyList(),
    val activeModel: String? = null,
    val downloadingId: String? = null,
    val downloadPercent: Int = 0,
    val downloadedMegabytes: Long = 0,

    val recipients: List<HeraldRecipient> = emptyList(),
    val savedRecipientId: String? = null,
    val mailProvider: MailProvider = MailProvider.GMAIL,
    val customHost: String = "",
    val customPort: String = "465",
    val smtpUser: String = "",
    val smtpPassword: String = "",
    val heraldDelivered: Boolean = false,
    val lastCheck: String = "",
    val health: List<HealthCheck> = emptyList(),
    val busy: Boolean = false,
    val message: String? = null,
) {
    /**
     * Getters filter on every read without caching, keep the order of recipients, and put a
     * recipient in at most one of the two lists.
     */
    val smsRecipients get() = recipients.filter { it.channel == HeraldChannel.SMS }
    val mailRecipients get() = recipients.filter { it.channel == HeraldChannel.EMAIL }
}
