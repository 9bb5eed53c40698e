package com.briverix.vault.data.db.relation

import com.briverix.vault.data.db.entity.VaultAttachmentEntity
import com.briverix.vault.data.db.entity.VaultEntryEntity

/**
 * A vault entry with its (possibly empty) list of attachments.
 */
data class VaultEntryWithAttachments(
    val entry: VaultEntryEntity,
    val attachments: List<VaultAttachmentEntity>,
)
